package app.di;

import com.drarirel.app.DrariRelApp;

/** Members injection of the application, as Hilt generates it for the application class. */
public interface ApplicationInjector {
    void injectDrariRelApp(DrariRelApp app);
}
