/*
 * Declares CountryDto as an empty class with no properties or members.
 */
package kr.pelvara.common.country

class CountryDto
