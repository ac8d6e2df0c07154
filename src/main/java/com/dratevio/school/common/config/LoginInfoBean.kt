package com.dratevio.school.common.config

/**
 * The login ("passport") info handed to Weex pages as JSON.
 */
class LoginInfoBean(val token: String, val refresh_token: String, val user_id: String, val mobile: String)
