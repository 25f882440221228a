package com.pelvivio.look_cam.network.model
