package com.obnetor.yey;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

/**
 * The platform reads "@android:drawable/x" in getIdentifier as "android:drawable/x"; Robolectric's
 * port does not. Applied to every run in this host by robolectric.properties.
 */
@Implements(Resources.class)
public class AtNames extends ShadowResources {
    @RealObject Resources real;

    @Implementation
    protected int getIdentifier(String name, String type, String pkg) {
        return reflector(Direct.class, real).getIdentifier(name.startsWith("@") ? name.substring(1) : name, type, pkg);
    }

    @ForType(Resources.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        int getIdentifier(String name, String type, String pkg);
    }
}
