package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Last check of a selected location (LocationCoordinator.getLocation). The result replaces both
 * the location and the accepted flag; null discards the location.
 */
public interface LocationFilter {

	LocationResult filter(Context context, KLLocationValue location);
}
