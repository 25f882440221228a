package com.pelvivio.look_cam.ppcs.media.live
