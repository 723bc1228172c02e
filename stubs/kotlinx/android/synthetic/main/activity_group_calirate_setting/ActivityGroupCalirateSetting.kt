// Stand-in for what the Kotlin Android Extensions plugin (not served) generates for activity_group_calirate_setting.xml:
// the views it holds, looked up by id (the layout always has them).
package kotlinx.android.synthetic.main.activity_group_calirate_setting

import android.app.Activity
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import com.Xone.bluetooth.light.R

val Activity.btn_calibrate: Button
    get() = findViewById(R.id.btn_calibrate)!!

val Activity.picker_bri: NumberPicker
    get() = findViewById(R.id.picker_bri)!!

val Activity.picker_temp: NumberPicker
    get() = findViewById(R.id.picker_temp)!!

val Activity.tv_temp_setting: TextView
    get() = findViewById(R.id.tv_temp_setting)!!
