/*
 * A fragment that renders an error page from four strings newInstance stores in its arguments, so
 * they survive recreation. The button is its only interaction. It reports through the hosting
 * activity rather than a stored listener, passing ERROR_BUTTON_END_KEY and the caller's error view
 * key, so one activity can tell several error pages apart.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R

/**
 * A full-page error: title, message and one button. The button tells the hosting activity (an
 * [OnErrorPageItemSelectedListener]) with [ERROR_BUTTON_END_KEY] and the key the view was shown with.
 */
class ErrorView : Fragment() {

    /**
     * The hosting activity implements this to learn which error page's button was pressed.
     */
    interface OnErrorPageItemSelectedListener {
        fun onButtonSelected(listenerKey: String, errorViewKey: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws when the fragment was created without arguments, that is, not through
        // newInstance.
        val args = requireArguments()
        val view = inflater.inflate(R.layout.error_view, container, false)
        view.findViewById<TextView>(R.id.error_view_title).text = args.getString(TITLE)
        view.findViewById<TextView>(R.id.error_view_message).text = args.getString(MESSAGE)
        view.findViewById<Button>(R.id.error_view_button).apply {
            text = args.getString(BUTTON_TEXT)
            setOnClickListener {
                (activity as? OnErrorPageItemSelectedListener)
                    ?.onButtonSelected(ERROR_BUTTON_END_KEY, args.getString(ERROR_VIEW_KEY, ""))
            }
        }
        return view
    }

    companion object {
        /**
         * Public, so the activity can compare it with the listenerKey it receives.
         */
        const val ERROR_BUTTON_END_KEY = "ERROR_BUTTON_END_KEY"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val BUTTON_TEXT = "buttonText"
        private const val ERROR_VIEW_KEY = "errorViewKey"

        @JvmStatic
        fun newInstance(title: String, message: String, buttonText: String, errorViewKey: String) = ErrorView().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
                putString(BUTTON_TEXT, buttonText)
                putString(ERROR_VIEW_KEY, errorViewKey)
            }
        }
    }
}
