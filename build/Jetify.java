/*
 * Build step: rewrites an AAR built on the old support library to androidx with Jetifier (as the
 * Android Gradle plugin's android.enableJetifier does), so that it runs beside the androidx
 * libraries and their resources. Run by build/prepare-android.sh:
 *   java -cp <jetifier-processor and its dependencies> build/Jetify.java <in.aar> <out.aar>
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
