/*
 * Names the reasons a network task can stop: Normal, Human or HumanAll.
 */
package com.dratevio.school.common.network

enum class NetworkTaskStopReason {

	Normal,

	Human,

	HumanAll,

}
