/*
 * Declares ConnectFcmDto as an empty class; RoomView.onConnectFcm receives one.
 */
package kr.pelvara.common.fcm.dto

class ConnectFcmDto
