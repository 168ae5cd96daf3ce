package ui

import androidx.core.content.ContextCompat
import app.core.AppContextHolder
import com.runsmartproject.calendar.R

/**
 * The app's theme colours: values for views and Custom Tabs, and the toolbar's resource id.
 */
object ThemeColors {

    fun toolbarColorRes(): Int = R.color.colorPrimary

    fun primaryColor(): Int = ContextCompat.getColor(AppContextHolder.getContext(), R.color.colorPrimary)

    fun accent(): Int = ContextCompat.getColor(AppContextHolder.getContext(), R.color.colorAccent)
}
