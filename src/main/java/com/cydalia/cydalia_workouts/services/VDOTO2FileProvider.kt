/*
 * Subclasses AndroidX FileProvider with no overrides, so it behaves exactly like FileProvider.
 */
package com.cydalia.cydalia_workouts.services

import androidx.core.content.FileProvider

class VDOTO2FileProvider : FileProvider()
