package com.pelvivio.look_cam.repository.device

// ── 存储卡设置（业务模型）─────────────────────
enum class SdCardStatus { NoCard, Normal, Abnormal }
