package nl.rallazo.vizr;

import android.app.Application;

import com.parse.Parse;

/**
 * Sets up Parse once for the whole app, with the backend named in the settings.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any activity, so every Parse call in the app finds Parse set up. The three
        // values come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .build());
    }
}
