/*
 * Empty abstract base that adds nothing to android.app.Service.
 */
package app.ecg;

import android.app.Service;

public abstract class BaseService extends Service {
}
