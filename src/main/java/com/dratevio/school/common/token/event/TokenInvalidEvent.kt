package com.dratevio.school.common.token.event

/**
 * EventBus event: the user token is invalid or out of date; the user must log in again.
 */
class TokenInvalidEvent
