package com.dratevio.school.common.oss.model

/**
 * @StsDataAccessKeySecret 上传oss私钥
 * @StsDataAccessAccessKeyId 上传oss公钥
 * @StsDataAccessSecurityToken 使用安全token认证
 * @OssDataDir 上传目录
 * @OssDataBucket 存储空间名称
 */
class UploadConfigBean(
        val endpoint: String, val regionId: String, val stsDataAccessKeySecret: String, val stsDataAccessAccessKeyId: String, val stsDataAccessExpiration: String, val stsDataAccessSecurityToken: String, val ossDataDir: String, val ossDataBucket: String
)
