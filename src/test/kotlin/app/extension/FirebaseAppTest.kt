/*
 * Checks under Robolectric that Firebase.getInstance2 returns the very FirebaseApp that
 * initializeApp created, compared by identity with assertSame.
 */
package app.extension

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseAppTest {

    @Test
    fun getInstance2ReturnsTheInitialisedApp() {
        // An application id, API key and project id are enough options for initializeApp to accept
        // here.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build()
        val app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options)
        assertSame(app, Firebase.getInstance2())
    }
}
