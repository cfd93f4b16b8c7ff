// Stand-in for the Android support library's RequiresApi annotation.
package android.support.annotation;

public @interface RequiresApi {
	int value();
}
