/*
 * Checks under Robolectric, with a plain Android Application, that StringUtils.stripHTML drops
 * markup and media tokens.
 */
package com.meldenor.a.v5.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringUtilsTest {

	@Test
	public void stripHTMLDropsMediaTokensAndMarkup() {
		// Each QIMAGE or QAUDIO token goes along with its file name, and the spaces around it stay
		// as written.
		assertEquals("Which bird is this?",
				StringUtils.stripHTML("<b>Which</b> bird<QIMAGE>owl.png</QIMAGE> is <QAUDIO>hoot.mp3</QAUDIO>this?"));
		// a stray closing tag before the media token
		assertEquals("Is it an owl?", StringUtils.stripHTML("Is it</QAUDIO> an owl<QAUDIO>hoot.mp3</QAUDIO>?"));
	}
}
