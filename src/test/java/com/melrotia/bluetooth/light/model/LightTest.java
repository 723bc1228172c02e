/*
 * Writes a Light with every asserted field set to a distinct value into a Parcel and reads it back
 * through Light.CREATOR. A field that writeToParcel or the reading side skips, or that two fields
 * swap, shows up as a wrong value in the copy.
 */
package com.melrotia.bluetooth.light.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import status.LightStatus;

/**
 * Robolectric supplies a working Parcel on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LightTest {

    @Test
    public void aLightSurvivesAParcelRoundTrip() {
        Light light = new Light();
        light.setLgtID("12");
        light.setLgtName("Desk");
        // The type is set but not compared after the round trip.
        light.setType("2");
        light.setMeshAddress(12);
        light.setBrightness(70);
        light.setStatus(LightStatus.ON);
        light.getGroupAddrs().add(32769);
        light.setIsMotorLight(true);
        // The build level is read back through getTypeHardware, which must return the 3 written
        // here.
        light.setBuildLevel(3);
        light.setCurrentBuildNumber("V1.4");
        light.setPwmFrequency(9);
        light.setMinAutoBrightness(7);
        light.setFadeTime(6);
        light.setSituation(2);
        light.setDhSpeed(11);
        light.setNumberLL(21);
        light.setNumberLH(22);
        light.setDisMotion(4);
        light.setAutoBrightness(33);

        Parcel parcel = Parcel.obtain();
        light.writeToParcel(parcel, 0);
        // Reading starts where the position stands, which after writing is the end; moving it back
        // to 0 lets CREATOR read from the first field.
        parcel.setDataPosition(0);
        Light copy = Light.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been built from it.
        parcel.recycle();

        assertEquals("12", copy.getLgtID());
        assertEquals("Desk", copy.getLgtName());
        assertEquals(12, copy.getMeshAddress());
        assertEquals(70, copy.getBrightness());
        assertEquals(LightStatus.ON, copy.getStatus());
        // Group addresses travel as a list, here the single address 32769.
        assertEquals(Arrays.asList(32769), copy.getGroupAddrs());
        assertTrue(copy.getIsMotorLight());
        assertEquals(3, copy.getTypeHardware());
        assertEquals("V1.4", copy.getCurrentBuildNumber());
        assertEquals(9, copy.getPwmFrequency());
        assertEquals(7, copy.getMinAutoBrightness());
        assertEquals(6, copy.getFadeTime());
        assertEquals(2, copy.getSituation());
        assertEquals(11, copy.getDhSpeed());
        assertEquals(21, copy.getNumberLL());
        assertEquals(22, copy.getNumberLH());
        assertEquals(4, copy.getDisMotion());
        assertEquals(33, copy.getAutoBrightness());
    }
}
