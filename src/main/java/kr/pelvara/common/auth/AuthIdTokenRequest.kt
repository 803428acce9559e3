/*
 * A request body carrying a single id token string.
 */
package kr.pelvara.common.auth

class AuthIdTokenRequest(val idToken: String)
