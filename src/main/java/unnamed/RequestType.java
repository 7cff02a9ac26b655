/*
 * isAutomatic is true for every kind except REQUESTED_LOCATION, and getLocation keeps accepted
 * automatic results as the last automatic location.
 */
package unnamed;

public enum RequestType {
    ACCELEROMETER {
        @Override
        public boolean isAutomatic() {
            return true;
        }
    }, LOCATION_QUICK {
        @Override
        public boolean isAutomatic() {
            return true;
        }
    }, LOCATION_INTERVAL {
        @Override
        public boolean isAutomatic() {
            return true;
        }
    }, REQUESTED_LOCATION {
        @Override
        public boolean isAutomatic() {
            return false;
        }
    };

    public abstract boolean isAutomatic();
}
