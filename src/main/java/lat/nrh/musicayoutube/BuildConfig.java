package lat.nrh.musicayoutube;

/**
 * Configuración de la build inyectada por Gradle.
 */
public final class BuildConfig {
    /** Sabor de compilación. */
    public static final String SABOR = "premium";

    public static final String WEB_URL = "https://app.example/";

    /** Sabor seleccionado al compilar. */
    public static final String FLAVOR = "premium";

    // --- Generados por Gradle (defaultConfig / productFlavors / buildTypes) ---
    public static final String APPLICATION_ID = "lat.nrh.nattube";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "3.25";
    /** Fecha/hora de compilación. */
    public static final String BUILD_TIME = "11-dic-2026 15:27";

    public static final boolean DEMO_MENSAJE = false;
}
