package com.evdavan.sdk.util;

import android.content.Context;
import android.view.View;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;

import java.lang.reflect.Field;

public class ViewInjector {

    /**
     * inject views in object's class
     *
     * @param object this context
     * @param parent root view
     */
    public static void injectViews(Object object, View parent) {
        injectClassViews(object, parent, object.getClass());
    }

    /**
     * inject view in parent
     *
     * @param object        this context
     * @param parent         root view
     * @param depth how many levels of parent class contains ViewMapping
     */
    public static void injectViews(Object object, View parent, int depth) {
        // A depth of 3 covers the object's class and two superclasses. A depth of 1 or less covers
        // only the object's own class.
        injectClassViews(object, parent, object.getClass());
        int validDepth = depth - 1;
        Class superClass = object.getClass().getSuperclass();
        for (int i = 0; i < validDepth; i++) {
            injectClassViews(object, parent, superClass);
            superClass = superClass.getSuperclass();
        }
    }

    /**
     * if want to inject views to the class which has a ViewMappingLimit annotation
     */
    public static void injectViewsToLimit(Object object, View parent) {
        injectClassViews(object, parent, object.getClass());
        Class superClass = object.getClass().getSuperclass();
        ViewMappingLimit mappingLimit;
        // Walks up the superclasses and includes the first one annotated with @ViewMappingLimit,
        // then stops. With no such annotation it continues through Object.
        do {
            mappingLimit = (ViewMappingLimit) superClass.getAnnotation(ViewMappingLimit.class);
            injectClassViews(object, parent, superClass);
            superClass = superClass.getSuperclass();
        } while (mappingLimit == null && superClass != null);
    }

    /**
     * inject views for class
     */
    private static void injectClassViews(Object object, View parent, Class<?> cls) {
        Context context = parent.getContext();

        for (Field field : cls.getDeclaredFields()) {

            ViewMapping mappingView = field.getAnnotation(ViewMapping.class);

            if (mappingView != null) {

                try {

                    String name = mappingView.str_ID();

                    String type = mappingView.type();

                    field.setAccessible(true);

                    // getIdentifier returns 0 for unknown names. findViewById then gives null and
                    // the field keeps its current value.
                    int id = context.getResources().getIdentifier(name, type, context.getPackageName());

                    View view = parent.findViewById(id);

                    if (view != null) {

                        field.set(object, view);
                    }
                } catch (Exception e) {

                    // Any reflection failure aborts injection for the whole object. Only the
                    // mapping name is reported.
                    throw new RuntimeException(mappingView.str_ID() + " map error!");
                }
            }
        }
    }


}
