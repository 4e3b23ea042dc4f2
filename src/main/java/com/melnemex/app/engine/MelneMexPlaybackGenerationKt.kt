package com.melnemex.app.engine
