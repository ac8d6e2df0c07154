/*
 * Seven states a task can hold, from None to Success.
 */
package com.dratevio.school.common.network

/**
 * 任务状态
 */
enum class TaskState {
    None,
    Wait,
    Running,
    Pause,
    Cancel,
    Failure,
    Success
}
