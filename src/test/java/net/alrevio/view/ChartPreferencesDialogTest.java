package net.alrevio.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JSlider;

import net.alrevio.PensoAppTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The temperature-fill opacity is saved over its whole range, as the other opacities are.
 */
class ChartPreferencesDialogTest extends PensoAppTestSupport {

	@Test
	void temperatureFillOpacityIsSavedAbove100() throws Exception {
		int saved = onEdt(() -> {
			ChartPreferencesDialog dialog = new ChartPreferencesDialog(null, false);
			find(dialog.getContentPane(), JSlider.class, "temperatureFillAlphaSlider").get(0).setValue(200);
			find(dialog.getContentPane(), JButton.class, "okButton").get(0).doClick();
			return Preferences.userNodeForPackage(ChartPreferencesDialog.class)
					.getInt("chart.temperature.fill.color.alpha", -1);
		});
		assertEquals(200, saved);
	}
}
