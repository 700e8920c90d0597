package com.lorravik.android

enum class ResourceCategory { LOG, ROCK, FIBER, HIDE, ORE, NONE }
