// Stand-in for the React Native host's application context, which is not to be had here: a plain
// wrapper of the Android context it stands for.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base)
