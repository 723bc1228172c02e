/*
 * Holds one process-wide list of Scene objects behind static methods; getScenes creates the list
 * on its first call, and findSceneById searches it by id.
 */
package com.melrotia.bluetooth.light.model;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 情景
 */
public class Scenes {
    private static volatile List<Scene> sScenes;

    /**
     * 根据id查询
     */
    public static synchronized Scene findSceneById(String id) {
        // Before getScenes has run there is no list, so a lookup returns null instead of creating
        // one.
        if(sScenes == null){
            return null;
        }
        for(final Scene scene:sScenes){
            if(scene.getScnID().equals(id)){
                return scene;
            }
        }
        return null;
    }

    public static List<Scene> getScenes() {
        if (sScenes == null) {
            synchronized (Scenes.class) {
                if (sScenes == null) {
                    sScenes = new ArrayList<>();
                }
            }
        }
        return sScenes;
    }

    private Scenes() {
    }

    public static boolean isNull() {
        return sScenes == null;
    }
}
