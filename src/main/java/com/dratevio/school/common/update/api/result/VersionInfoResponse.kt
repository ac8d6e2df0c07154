/*
 * Binds the shared response wrapper to the version info bean.
 */
package com.dratevio.school.common.update.api.result

import com.dratevio.school.retrofit.base.BaseResponse

class VersionInfoResponse : BaseResponse<VersionInfoResponseBean>()
