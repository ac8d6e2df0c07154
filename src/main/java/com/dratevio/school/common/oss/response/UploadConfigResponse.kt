package com.dratevio.school.common.oss.response

import com.dratevio.school.common.oss.model.UploadConfigBean
import com.dratevio.school.retrofit.base.BaseResponse

/**
 * <pre>
 * Description: 上传配置返回
 * </pre>
 *
 */
class UploadConfigResponse : BaseResponse<UploadConfigBean>()
