/*
 * Puts a drawable resource in the left compound slot of a Button or EditText, clearing the top,
 * right and bottom slots; both helpers make the same call.
 */
package miveren.hlibs.android

import android.content.Context
import android.widget.Button
import android.widget.EditText

class UIHelpers {
  companion object {

    @JvmStatic
    fun setButtonIconLeft(context: Context, view: Button, id: Int){
      view.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(id), null, null, null)
    }

    @JvmStatic
    fun setEditTextIconLeft(context: Context, view: EditText, id: Int){
      view.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(id), null, null, null)
    }
  }
}
