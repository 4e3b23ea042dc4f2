package com.melnemex.app.ui
