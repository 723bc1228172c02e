// Stand-in for what the Kotlin Android Extensions plugin (not served) generates for layout_base_activity.xml:
// the views it holds, looked up by id (the layout always has them).
package kotlinx.android.synthetic.main.layout_base_activity

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.Xone.bluetooth.light.R

val Activity.title_iv_back: ImageButton
    get() = findViewById(R.id.title_iv_back)!!

val Activity.title_iv_add: ImageButton
    get() = findViewById(R.id.title_iv_add)!!

val Activity.title_tv_head: TextView
    get() = findViewById(R.id.title_tv_head)!!

val Activity.content_container: FrameLayout
    get() = findViewById(R.id.content_container)!!
