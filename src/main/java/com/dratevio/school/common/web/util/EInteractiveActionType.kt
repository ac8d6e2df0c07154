/*
 * Five named interaction kinds: payment, two token states, rich text image choice and notice
 * publishing.
 */
package com.dratevio.school.common.web.util

enum class EInteractiveActionType {
    ToPay, TokenDeadline, TokenInvalidate, RichTextChooseImage, PublishNoticeSuccess
}
