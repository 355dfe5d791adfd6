package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainWindowTest {
	@Test
	public void listsTheSimulatedInterfaceById() throws Exception {
		Gui.onEdt(new MainLauncher());
		HexNetConfigMain main = Gui.window(HexNetConfigMain.class);
		assertEquals(1, main.hexnetSelector.getItemCount());
		assertEquals("HN2-012345", main.hexnetSelector.getItemAt(0));
	}
}
