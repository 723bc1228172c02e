/*
 * Base for switch-editing screens: turns a stored key assignment into display text and drives the
 * delayed start-up selection. describeKey reads a key's type and values and looks up a light, a
 * group or up to three scenes, truncating scene names by locale. Each fragment owns a
 * FragmentHandler made at construction; subclasses post to it, and every delivered message calls
 * their onSceneReady as long as the fragment is still reachable.
 */
package app.scene;

import android.os.Handler;
import android.os.Message;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.SwitchValue;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.base.BaseFragment;
import app.util.UiUtils;
import app.util2.StringBytesUtils;

public abstract class SwitchEditFragment extends BaseFragment {

	/**
	 * Called by FragmentHandler for each message a subclass posts; subclasses use it to set the
	 * first selected key and tell their host.
	 */
	public abstract void onSceneReady();

	/**
	 * Returns empty text for a null key, an unknown type, a blank value or a failed lookup. Type 1
	 * expects a light mesh address, type 2 a group id and type 3 three scene-id slots; a value
	 * list shorter than that makes get throw.
	 */
	public String describeKey(SwitchKey sceneKey) {
		String sceneDescription = "";
       	if (sceneKey == null) {
           return sceneDescription;
       	}
       	String keyType = sceneKey.getType();
       	switch (keyType) {
           case "1":
               List<SwitchValue> singleValues = sceneKey.getValues();
               String singleValueString = singleValues.get(0).getValue();
               if (!StringBytesUtils.isBlank(singleValueString)) {
                   // The value must parse as a decimal int; anything else throws
                   // NumberFormatException.
                   int singleLightAddress = Integer.parseInt(singleValueString);
                   Light singleAssignedLight = Lights.getByMeshAddress(singleLightAddress);
                   if (singleAssignedLight != null) {
                       sceneDescription = singleAssignedLight.getLgtName();
                   }
               }
               break;
           case "2":
               List<SwitchValue> groupValues = sceneKey.getValues();
               String singleGroupValueString = groupValues.get(0).getValue();
               if (!StringBytesUtils.isBlank(singleGroupValueString)) {
                   Group singleAssignedGroup = Groups.getGroupById(singleGroupValueString);
                   if (singleAssignedGroup != null) {
                       sceneDescription = singleAssignedGroup.getGrpName();
                   }
               }
               break;
           case "3":
               List<SwitchValue> sceneValues = sceneKey.getValues();
               String sceneIdOneText = sceneValues.get(0).getValue();
               String sceneIdTwoText = sceneValues.get(1).getValue();
               // Type 3 always reads three slots, even when only the first is used.
               String fallbackSceneIdText = sceneValues.get(2).getValue();

               boolean hasSceneOne = !StringBytesUtils.isBlank(sceneIdOneText);

               if (hasSceneOne) {
                   // Reserved ids stand for preset actions rather than stored scenes
                   switch (sceneIdOneText) {
                       case "10000":
                           return UiUtils.getAppString(R.string.action_radio_open);
                       case "10001":
                           return UiUtils.getAppString(R.string.lamp_info_switch);
                       case "10002":
                           return UiUtils.getAppString(R.string.pf_15min);
                       case "10003":
                           return UiUtils.getAppString(R.string.pf_30min);
                       case "10004":
                           return UiUtils.getAppString(R.string.pf_1hour);
                       case "10005":
                           return UiUtils.getAppString(R.string.pf_2hour);
                       case "10006":
                           return UiUtils.getAppString(R.string.pf_4hor);
                       case "10007":
                           return UiUtils.getAppString(R.string.pf_100on);
                       case "10008":
                           return UiUtils.getAppString(R.string.pf_100on_off);
                       default:
                           break;
                   }
               }

               Scene sceneOne = hasSceneOne ? Scenes.findSceneById(sceneIdOneText) : null;

               Scene sceneTwo = StringBytesUtils.isBlank(sceneIdTwoText) ? null : Scenes.findSceneById(sceneIdTwoText);

			   Scene fallbackScene = StringBytesUtils.isBlank(fallbackSceneIdText) ? null : Scenes.findSceneById(fallbackSceneIdText);

			   String separator = "\n";
               // Each name longer than maxNameLength is cut and suffixed with the ellipsis string:
               // under zh_CN the limit is 6, so a scene named Evening shows as Evenin plus the
               // ellipsis, while elsewhere names up to 50 characters stay whole. Only the second
               // and third names get a newline prefix, so a missing first scene makes the text
               // start with a newline.
               String sceneOneName = sceneOne != null ? (sceneOne.getScnName().length() > maxNameLength() ? sceneOne.getScnName().substring(0, maxNameLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : sceneOne.getScnName()) : "";
               String sceneTwoName = sceneTwo != null ? separator + (sceneTwo.getScnName().length() > maxNameLength() ? sceneTwo.getScnName().substring(0, maxNameLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : sceneTwo.getScnName()) : "";
			   String fallbackSceneName = fallbackScene != null? separator + (fallbackScene.getScnName().length() > maxNameLength() ? fallbackScene.getScnName().substring(0, maxNameLength()) + UiUtils.getAppString(R.string.scene_ellipsis) : fallbackScene.getScnName()) : "";
               sceneDescription = sceneOneName + sceneTwoName + fallbackSceneName;
               break;
       	}
		return sceneDescription;
	}

	/**
	 * Built in an instance initializer, so it exists before any lifecycle call; the no-argument
	 * Handler constructor binds it to the Looper of the thread that creates the fragment.
	 */
	FragmentHandler handler;
	{
		handler = new FragmentHandler(this);
	}

	// Calls back into the fragment on every message, as long as it is still alive
	public static class FragmentHandler extends Handler {
		
		/**
		 * Weak so that a pending delayed message does not keep a discarded fragment alive.
		 */
		WeakReference<SwitchEditFragment> fragmentReference;
		
		public FragmentHandler(SwitchEditFragment fragment) {
			fragmentReference = new WeakReference<>(fragment);
		}
		
		@Override
		public void dispatchMessage(Message msg) {
			// Normal dispatch runs first; onSceneReady then follows for every message, whatever
			// its what value.
			super.dispatchMessage(msg);
			SwitchEditFragment fragment = fragmentReference.get();
			if (fragment == null) {
				return;
			}
			fragment.onSceneReady();
		}
	}

	public FragmentHandler getHandler() {
		return handler;
	}

	// Scene names are cut shorter for the Simplified Chinese locale
	private int maxNameLength() {
		Locale locale = Locale.getDefault();
		// Compares the whole locale string, so zh_CN matches but a locale with a script or variant
		// suffix, such as zh_CN_#Hans, gets 50.
		if (locale.toString().equalsIgnoreCase("zh_CN")) {
			return 6;
		} else {
			return 50;
		}
	}

}
