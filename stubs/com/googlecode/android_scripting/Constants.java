// Stand-in for the scripting app's constants (package com.googlecode.android_scripting): that app is
// the host that runs the scripts and is not rebuilt here; this names its background-script launcher.
package com.googlecode.android_scripting;

import android.content.ComponentName;

public class Constants {
  public static final ComponentName SL4A_SERVICE_LAUNCHER_COMPONENT_NAME =
      new ComponentName("com.googlecode.android_scripting", "com.googlecode.android_scripting.ServiceLauncher");
}
