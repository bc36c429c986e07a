/*
 * Builds one fixed kind of FYI notification. The public constructor supplies the shared category
 * key, the default priority and fixed display flags, then hands everything to FyiNotification
 * through the private constructor.
 */
package app.core.message;

import java.util.Date;

public class AndroidIntroFyi extends FyiNotification {
  public static KeyRef introFyi =
      new KeyRef(InternedKey.intern("Android_intro_fyi_type_code", "Android_intro_fyi", ""));
  public static int defaultPriority = -10;

  public AndroidIntroFyi(final String id, final Date created, final String subject,
                         final String text) {
    // The value -10 fills the first parameter. The delete link and acoustic alert are off, and the
    // remark is null.
    this(defaultPriority, introFyi, id, created, subject, text, false, null, false);
  }


  private AndroidIntroFyi(final int defaultVersion,
                          final KeyRef catKey, final String id, final Date created,
                          final String subj, final String text,
                          final boolean displayDeleteLink, final String remark,
                          final boolean acousticAlert) {
    super(defaultVersion, catKey, id, created, subj, text, displayDeleteLink, remark, acousticAlert);
  }

}
