// Stand-in for the INFOnline measurement SDK's IOLWebView (the SDK is not served): a plain WebView.
package de.infonline.lib

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

open class IOLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
