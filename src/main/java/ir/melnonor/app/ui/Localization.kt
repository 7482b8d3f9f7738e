/*
 * Translates UI strings by using the Persian text itself as the lookup key. The L object keeps the
 * current language code in Compose state. t looks the Persian string up in that language's table
 * and returns the Persian unchanged when the code is Persian, when it is not recognized, or when
 * the table has no entry. rtl and label derive layout direction and a display name from the same
 * code. Because code is observable state, composables that read t, rtl or label during composition
 * recompose when code is assigned, so one assignment switches the whole UI.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Multi-language support. The canonical UI strings are Persian; this maps them
 * to English / Arabic / Turkish via a per-string table, falling back to the
 * Persian source when a translation is missing.
 */
object L {

    /**
     * Holds the active language, starting at "fa", for which t returns its input as is. It is
     * backed by mutableStateOf, so reading it during composition registers a dependency, and
     * writing it schedules recomposition of those readers. Only "en", "ar" and "tr" select a
     * table; any other string behaves like Persian in t and label.
     */
    var code by mutableStateOf("fa")  // fa | en | ar | tr

    fun t(fa: String): String = when (code) {
        "en" -> EN[fa] ?: fa
        "ar" -> AR[fa] ?: fa
        "tr" -> TR[fa] ?: fa
        else -> fa
    }

    /**
     * True for Persian and Arabic, the two right-to-left scripts, and false for English and
     * Turkish. It is recomputed from code on every read, so a layout that reads it changes
     * direction in the same recomposition that swaps the strings.
     */
    val rtl: Boolean
        get() = code == "fa" || code == "ar"

    /**
     * Gives the current language's name written in that language, for example "Türkçe" for "tr".
     * The else branch makes both "fa" and any unrecognized code show "فارسی".
     */
    val label: String
        get() = when (code) {
            "en" -> "English"
            "ar" -> "العربية"
            "tr" -> "Türkçe"
            else -> "فارسی"
        }

    private val EN = mapOf(
        "گفتگوها" to "Chats", "مخاطبین" to "Contacts", "تنظیمات" to "Settings",
        "پروفایل" to "Profile", "پروفایل من" to "My profile", "پیام‌رسان" to "Messenger",
        "جستجوی گفتگو" to "Search chats",
        "همه" to "All", "شخصی" to "Personal", "کانال‌ها" to "Channels",
        "استوری‌ها" to "Stories", "استوری من" to "My story", "استوری جدید" to "New story",
        "استوری فعال" to "Active story",
        "حساب کاربری" to "Account", "حساب‌ها" to "Accounts", "سایر" to "Other",
        "شماره موبایل" to "Phone number", "پلن و اشتراک" to "Plan & subscription",
        "دستگاه‌ها" to "Devices", "تم" to "Theme", "بک‌گراند چت" to "Chat background",
        "اعلان‌ها" to "Notifications", "حریم خصوصی و امنیت" to "Privacy & security",
        "داده و حافظه" to "Data & storage", "پوشه‌های گفتگو" to "Chat folders",
        "زبان" to "Language", "پنل مدیریت" to "Admin panel", "پشتیبانی" to "Support",
        "درباره ریتنجر" to "About Ritenger", "خروج از حساب" to "Log out",
        "گروه جدید" to "New group", "کانال جدید" to "New channel", "دعوت دوستان" to "Invite friends",
        "ارسال لینک دعوت" to "Send invite link",
        "مرتب‌شده بر اساس آخرین بازدید" to "Sorted by last seen",
        "مرتب‌شده بر اساس نام" to "Sorted by name",
        "جستجو" to "Search", "تنظیم عکس" to "Set photo", "ویرایش" to "Edit", "اشتراک" to "Share",
        "اشتراک پروفایل" to "Share profile", "اشتراک لینک پروفایل" to "Share profile link",
        "کد پروفایل" to "Profile code", "نام کاربری" to "Username", "بیو" to "Bio", "پلن" to "Plan",
        "آنلاین" to "online", "پست‌ها" to "Posts", "آرشیو" to "Archive",
        "عکس" to "Photo", "متن" to "Text", "انتشار" to "Post", "ذخیره" to "Save",
        "بستن" to "Close", "لغو" to "Cancel", "حذف" to "Delete", "پاسخ" to "Reply",
        "کپی متن" to "Copy text", "کپی لینک پیام" to "Copy message link", "بازارسال" to "Forward",
        "بی‌صدا کردن" to "Mute", "جستجو در گفتگو" to "Search in chat",
        "تغییر بک‌گراند" to "Change background", "لینک گفتگو" to "Chat link",
        "پاک کردن تاریخچه" to "Clear history", "پیام…" to "Message…",
        "فقط مدیران این کانال می‌توانند پیام بفرستند" to "Only admins can post in this channel",
        "تنظیمات کانال" to "Channel settings", "مدیران" to "Admins", "مدیریت اعضا" to "Manage members",
        "لینک دعوت" to "Invite link", "اعضا" to "Members", "نقش من" to "My role",
        "مالک" to "Owner", "مدیر" to "Admin", "عضو" to "Member",
        "ارتقا به مدیر" to "Promote to admin", "عضو کردن" to "Make member",
        "حذف از کانال" to "Remove from channel",
        "نام کانال" to "Channel name", "آیدی عمومی (a-z0-9_)" to "Public handle (a-z0-9_)",
        "کانال عمومی" to "Public channel", "پیام" to "Message", "بی‌صدا" to "Mute",
        "افزودن" to "Add", "این پیام حذف شد" to "This message was deleted",
        "امروز" to "Today", "دیروز" to "Yesterday", "پاسخ به استوری…" to "Reply to story…",
        "بازارسال به…" to "Forward to…", "در حال ارسال تصویر…" to "Sending photo…",
        "شماره (مثال: 09121234567)" to "Phone (e.g. 09121234567)",
        "نام نمایشی" to "Display name", "ویرایش پروفایل" to "Edit profile",
        "درباره" to "About", "نسخه" to "Version", "حافظه\u0654 کش" to "Cache size",
        "پاک کردن کش" to "Clear cache", "این دستگاه" to "This device",
        "ورود" to "Sign in", "ثبت‌نام" to "Sign up", "رمز عبور" to "Password", "نام کاربری یا ایمیل" to "Username or email", "خروج" to "Log out"
    )

    /**
     * Arabic table. mapOf keeps the last pair when a key repeats, so the two "ذخیره" pairs become
     * one entry, and both give "حفظ" anyway. Keys with no pair here, such as "ورود" or "رمز عبور",
     * fall back to the Persian text in t.
     */
    private val AR = mapOf(
        "گفتگوها" to "المحادثات", "مخاطبین" to "جهات الاتصال", "تنظیمات" to "الإعدادات",
        "پروفایل" to "الملف الشخصي", "پروفایل من" to "ملفي", "پیام‌رسان" to "الرسائل", "جستجوی گفتگو" to "بحث في المحادثات",
        "همه" to "الكل", "شخصی" to "خاص", "کانال‌ها" to "القنوات", "استوری‌ها" to "القصص",
        "استوری من" to "قصتي", "استوری جدید" to "قصة جديدة", "استوری فعال" to "قصة نشطة",
        "حساب کاربری" to "الحساب", "حساب‌ها" to "الحسابات", "سایر" to "أخرى",
        "شماره موبایل" to "رقم الهاتف", "پلن و اشتراک" to "الخطة والاشتراك", "دستگاه‌ها" to "الأجهزة",
        "تم" to "المظهر", "بک‌گراند چت" to "خلفية المحادثة", "اعلان‌ها" to "الإشعارات",
        "حریم خصوصی و امنیت" to "الخصوصية والأمان", "داده و حافظه" to "البيانات والتخزين",
        "پوشه‌های گفتگو" to "مجلدات المحادثات", "زبان" to "اللغة",
        "پنل مدیریت" to "لوحة الإدارة", "پشتیبانی" to "الدعم", "درباره ریتنجر" to "حول ريتنجر",
        "خروج از حساب" to "تسجيل الخروج", "گروه جدید" to "مجموعة جديدة", "کانال جدید" to "قناة جديدة",
        "دعوت دوستان" to "دعوة الأصدقاء", "ارسال لینک دعوت" to "إرسال رابط الدعوة",
        "جستجو" to "بحث", "تنظیم عکس" to "تعيين صورة", "ویرایش" to "تعديل", "اشتراک" to "مشاركة",
        "اشتراک پروفایل" to "مشاركة الملف", "کد پروفایل" to "رمز الملف",
        "نام کاربری" to "اسم المستخدم", "بیو" to "نبذة", "پلن" to "الخطة", "آنلاین" to "متصل",
        "پست‌ها" to "المنشورات", "آرشیو" to "الأرشيف", "عکس" to "صورة", "متن" to "نص",
        "انتشار" to "نشر", "ذخیره" to "حفظ", "بستن" to "إغلاق", "لغو" to "إلغاء", "حذف" to "حذف",
        "پاسخ" to "رد", "کپی متن" to "نسخ النص", "کپی لینک پیام" to "نسخ رابط الرسالة",
        "بازارسال" to "إعادة توجيه", "بی‌صدا کردن" to "كتم",
        "جستجو در گفتگو" to "بحث في المحادثة", "تغییر بک‌گراند" to "تغيير الخلفية", "لینک گفتگو" to "رابط المحادثة",
        "پاک کردن تاریخچه" to "مسح السجل", "پیام…" to "رسالة…",
        "فقط مدیران این کانال می‌توانند پیام بفرستند" to "المشرفون فقط يمكنهم النشر",
        "تنظیمات کانال" to "إعدادات القناة", "مدیران" to "المشرفون", "مدیریت اعضا" to "إدارة الأعضاء",
        "لینک دعوت" to "رابط الدعوة", "اعضا" to "الأعضاء", "نقش من" to "دوري",
        "مالک" to "المالك", "مدیر" to "مشرف", "عضو" to "عضو", "ارتقا به مدیر" to "ترقية إلى مشرف",
        "عضو کردن" to "تعيين كعضو", "حذف از کانال" to "إزالة من القناة",
        "نام کانال" to "اسم القناة", "کانال عمومی" to "قناة عامة",
        "پیام" to "رسالة", "بی‌صدا" to "كتم", "افزودن" to "إضافة",
        "این پیام حذف شد" to "تم حذف هذه الرسالة", "امروز" to "اليوم", "دیروز" to "أمس",
        "پاسخ به استوری…" to "رد على القصة…", "بازارسال به…" to "إعادة توجيه إلى…",
        "ذخیره" to "حفظ", "درباره" to "حول", "نسخه" to "الإصدار"
    )

    /**
     * Turkish table, using the same key convention; strings missing here also fall back to
     * Persian. Two keys share one value: "بیو" and "درباره" both become "Hakkında", so those two
     * labels read the same in Turkish.
     */
    private val TR = mapOf(
        "گفتگوها" to "Sohbetler", "مخاطبین" to "Kişiler", "تنظیمات" to "Ayarlar",
        "پروفایل" to "Profil", "پروفایل من" to "Profilim", "پیام‌رسان" to "Mesajlar", "جستجوی گفتگو" to "Sohbet ara",
        "همه" to "Tümü", "شخصی" to "Kişisel", "کانال‌ها" to "Kanallar",
        "استوری‌ها" to "Hikâyeler", "استوری من" to "Hikâyem", "استوری جدید" to "Yeni hikâye", "استوری فعال" to "Aktif hikâye",
        "حساب کاربری" to "Hesap", "حساب‌ها" to "Hesaplar", "سایر" to "Diğer",
        "شماره موبایل" to "Telefon numarası", "پلن و اشتراک" to "Plan ve abonelik",
        "دستگاه‌ها" to "Cihazlar", "تم" to "Tema", "بک‌گراند چت" to "Sohbet arka planı",
        "اعلان‌ها" to "Bildirimler", "حریم خصوصی و امنیت" to "Gizlilik ve güvenlik",
        "داده و حافظه" to "Veri ve depolama", "پوشه‌های گفتگو" to "Sohbet klasörleri",
        "زبان" to "Dil", "پنل مدیریت" to "Yönetim paneli", "پشتیبانی" to "Destek",
        "درباره ریتنجر" to "Ritenger hakkında", "خروج از حساب" to "Çıkış yap",
        "گروه جدید" to "Yeni grup", "کانال جدید" to "Yeni kanal", "دعوت دوستان" to "Arkadaş davet et",
        "ارسال لینک دعوت" to "Davet linki gönder", "جستجو" to "Ara",
        "تنظیم عکس" to "Fotoğraf ayarla", "ویرایش" to "Düzenle", "اشتراک" to "Paylaş",
        "اشتراک پروفایل" to "Profili paylaş", "کد پروفایل" to "Profil kodu",
        "نام کاربری" to "Kullanıcı adı", "بیو" to "Hakkında", "پلن" to "Plan", "آنلاین" to "çevrimiçi",
        "پست‌ها" to "Gönderiler", "آرشیو" to "Arşiv", "عکس" to "Fotoğraf", "متن" to "Metin",
        "انتشار" to "Yayınla", "ذخیره" to "Kaydet", "بستن" to "Kapat", "لغو" to "İptal",
        "حذف" to "Sil", "پاسخ" to "Yanıtla", "کپی متن" to "Metni kopyala",
        "کپی لینک پیام" to "Mesaj linkini kopyala", "بازارسال" to "İlet", "بی‌صدا کردن" to "Sessize al",
        "جستجو در گفتگو" to "Sohbette ara", "تغییر بک‌گراند" to "Arka planı değiştir",
        "لینک گفتگو" to "Sohbet linki", "پاک کردن تاریخچه" to "Geçmişi temizle", "پیام…" to "Mesaj…",
        "فقط مدیران این کانال می‌توانند پیام بفرستند" to "Yalnızca yöneticiler gönderebilir",
        "تنظیمات کانال" to "Kanal ayarları", "مدیران" to "Yöneticiler", "مدیریت اعضا" to "Üyeleri yönet",
        "لینک دعوت" to "Davet linki", "اعضا" to "Üyeler", "نقش من" to "Rolüm",
        "مالک" to "Sahip", "مدیر" to "Yönetici", "عضو" to "Üye", "ارتقا به مدیر" to "Yönetici yap",
        "عضو کردن" to "Üye yap", "حذف از کانال" to "Kanaldan çıkar", "نام کانال" to "Kanal adı",
        "کانال عمومی" to "Genel kanal", "پیام" to "Mesaj",
        "بی‌صدا" to "Sessiz", "افزودن" to "Ekle", "این پیام حذف شد" to "Bu mesaj silindi",
        "امروز" to "Bugün", "دیروز" to "Dün", "پاسخ به استوری…" to "Hikâyeye yanıt…",
        "بازارسال به…" to "Şuraya ilet…", "درباره" to "Hakkında", "نسخه" to "Sürüm"
    )
}
