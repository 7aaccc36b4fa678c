package com.lormevan.jemrec.ui
