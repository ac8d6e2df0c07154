package com.dratevio.school.common.token

/**
 * EventBus event: a request found no host while the device has no network.
 */
class NetworkError
