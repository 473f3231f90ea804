package app.metrics.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** No run of the program calls difference; each scale class must answer it with its own table. */
class ScaleTableTest {

	@Test
	void differenceUsesTheScaleOfItsClass() {
		assertEquals(0.76f, ScaleTable.FullScale.difference(2400, 2200), 0.0001f);
		assertEquals(0.8f, ScaleTable.RoundedScale.difference(2400, 2200), 0.0001f);
		assertEquals(0.09f, ScaleTable.RawScale.difference(1800, 2300), 0.0001f);
	}
}
