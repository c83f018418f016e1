/*
 * Collects shared constant values: item type codes, sort options, intent extra names, settings
 * keys and their defaults, hex color palettes, legacy key names, maps that turn old stored values
 * into current ones, and status codes for accounts, purchases and sharing. Codes are plain Ints
 * and Strings compared by value. Changing any of them alters how already saved or in-flight values
 * are read. The legacy group sits beside the current keys so old values can be looked up and
 * translated.
 */
package com.obbelix.widget.stickynotes.utils

import android.graphics.Color

// COMMON CONSTANTS
const val TYPE_NOTE = 0
/**
 * For the first three kinds the _V code is the base plus 3 (1 pairs with 4), but themed and
 * user-image kinds pair as adjacent codes (6 with 7, 8 with 9), so no single offset turns a base
 * into its variant.
 */
const val TYPE_FOLDER_CONTENTS = 1
const val TYPE_FOLDER_UNIT = 2
const val TYPE_NOTE_V = 3
const val TYPE_FOLDER_CONTENTS_V = 4
const val TYPE_FOLDER_UNIT_V = 5
const val TYPE_NOTE_THEMED = 6
const val TYPE_NOTE_THEMED_V = 7
const val TYPE_NOTE_USER_IMAGE = 8
const val TYPE_NOTE_USER_IMAGE_V = 9

/**
 * Sort options run 0 to 6 with no gaps, and manual order is 0.
 */
const val VALUE_SORT_MANUAL: Int = 0
const val VALUE_SORT_DATE_CRE_NEW_FIRST: Int = 1
const val VALUE_SORT_DATE_CRE_OLD_FIRST: Int = 2
const val VALUE_SORT_DATE_MOD_NEW_FIRST: Int = 3
const val VALUE_SORT_DATE_MOD_OLD_FIRST: Int = 4
const val VALUE_SORT_BG: Int = 5
const val VALUE_SORT_HOLDER: Int = 6

const val SHARED_PREFS_WIDGET_DATA = "sp_widget_data_1"
/**
 * These widget codes are ordered differently from the TYPE_ codes: folder unit is 1 here but
 * TYPE_FOLDER_UNIT is 2, so one set cannot be passed where the other is expected.
 */
const val WIDGET_TYPE_NOTE = 0
const val WIDGET_TYPE_FOLDER_UNIT = 1
const val WIDGET_TYPE_FOLDER_CONTENT = 2
const val EXTRA_TRASHED_FLAG = "extra_trashed_flag"

const val EXTRA_FOLDER_INIT_MENU = "extra_folder_init_menu"
/**
 * Values carried under EXTRA_FOLDER_INIT_MENU to choose which folder menu opens first.
 */
const val FOLDER_INIT_MENU_NAME = 0
const val FOLDER_INIT_MENU_LOCK = 1
const val FOLDER_INIT_MENU_UNLOCK = 2


// Notification Channel Constants
const val CHANNEL_ID: String    = "reminders"


// Extra
const val EXTRA_WIDGET_ID = "extra_widget_id"
const val EXTRA_ITEM_ID: String             = "extra_item_id"
const val EXTRA_ITEM_CREATION_MILLIS: String = "extra_item_creation_millis"
const val EXTRA_ALARM_DID_TAP: String       = "extra_alarm_did_tap"

const val EXTRA_NOTE_CONTENT = "extra_note_content"

const val EXTRA_IS_MOVE_TO_FOLDER = "extra_is_move_to_folder"

const val EXTRA_NEW_ITEM_TEXT = "extra_new_item_text"
const val EXTRA_NEW_ITEM_BG = "extra_new_item_bg"
const val EXTRA_NEW_ITEM_FLAG = "extra_new_item_flag"
const val EXTRA_NEW_ITEM_PASS = "extra_new_item_pass"

const val EXTRA_ERROR = "extra_error"


// Settings Keys
// App level settings

const val KEY_LAYOUT_DIRECTION = "key_layout_direction"
const val KEY_GRID_SIZE = "key_grid_size"
const val KEY_APP_BG_COLOR = "key_app_bg_color"
const val KEY_NEW_ITEM_ACTION = "key_new_item_action"

/**
 * Grid sizes rise from 0 (small) to 3 (extra large).
 */
const val VALUE_GRID_SIZE_SMALL = 0
const val VALUE_GRID_SIZE_MEDIUM = 1
const val VALUE_GRID_SIZE_LARGE = 2
const val VALUE_GRID_SIZE_XLARGE = 3

const val VALUE_LAYOUT_HORIZONTAL = 0
const val VALUE_LAYOUT_VERTICAL = 1

const val VALUE_NEW_ITEM_ACTION_EDIT = 0
const val VALUE_NEW_ITEM_ACTION_NONE = 1

// Note level settings
const val KEY_LAST_USED_TOOL = "last_used_tool"
const val KEY_LAST_PEN_COLOR = "key_last_pen_color"
const val KEY_LAST_TEXT_COLOR = "key_last_text_color"
const val KEY_LAST_NOTE_COLOR = "key_last_note_color"
const val KEY_LAST_BG_STYLE = "last_bg_style"
const val KEY_LAST_FOLDER_COLOR = "key_last_folder_color"

const val KEY_LAST_PEN_SIZE = "last_pen_size"
const val KEY_LAST_TEXT_SIZE = "last_text_size"
const val KEY_LAST_TEXT_ALIGN = "last_text_align"

const val KEY_LAST_TEXT_STYLE = "last_text_style"
const val KEY_LAST_FONT = "last_font"
const val KEY_LAST_HOLDER = "last_holder"

const val KEY_SELECTED_STYLES = "selected_styles"

const val KEY_SHOW_FOLDER_CONTENTS = "key_show_folder_contents"
const val KEY_SORT_OPTION = "key_sort_option"

/**
 * Pen and text sizes used when no last size has been saved.
 */
const val DEF_PEN_SIZE: Int = 8
const val DEF_TEXT_SIZE: Int = 16

const val TOOL_TEXT = 0
const val TOOL_PEN = 1

const val TEXT_ALIGN_LEFT = 0
const val TEXT_ALIGN_CENTER = 1
const val TEXT_ALIGN_RIGHT = 2

/**
 * BOLD_ITALIC equals BOLD or ITALIC combined bitwise (1 or 2 gives 3), so the style acts as a
 * two-bit set.
 */
const val FONT_STYLE_NORMAL: Int = 0
const val FONT_STYLE_BOLD: Int = 1
const val FONT_STYLE_ITALIC: Int = 2
const val FONT_STYLE_BOLD_ITALIC: Int = 3

const val HOLDER_ID_BUTTERFLY = 20

/**
 * Indices into a three-element hue, saturation, value float array, in the order
 * android.graphics.Color.colorToHSV fills it; hue there runs up to MAX_HUE.
 */
const val HUE = 0
const val SATURATION = 1
const val VALUE = 2

const val MAX_HUE = 360.0f

/**
 * Colors as #RRGGBB strings with no alpha, the form Color.parseColor accepts.
 */
const val DEF_COLOR_YELLOW = "#FFD200"
const val DEF_COLOR_BLACK = "#000000"
const val DEF_COLOR_GREY = "#CCCCCC"
const val DEF_COLOR_GREY_DARK = "#777777"
const val DEF_COLOR_WHITE = "#FFFFFF"
const val DEF_COLOR_FOLDER = "#FEDF7A"

const val SHARED_DEFS_NAME_V6 = "shared_defs_v6"
const val KEY_IS_FIRST_LAUNCH_V6 = "is_first_launch_v6"
const val KEY_LAST_COLORS_NOTE = "sd_last_colors"
const val KEY_LAST_COLORS_TEXT = "sd_last_colors_text"
const val KEY_LAST_COLORS_PEN = "sd_last_colors_pen"
const val KEY_LAST_COLORS_APP_BG = "sd_last_colors_app_bg"
const val KEY_LAST_COLORS_FOLDER = "sd_last_colors_folder"

/**
 * Each default palette holds six comma-separated colors. The first entry matches the matching
 * single default, such as #FFD200 for notes and #FEDF7A for folders.
 */
const val VALUE_DEF_LAST_COLORS_NOTE = "#FFD200,#4EDBFE,#72FD72,#FE7EA5,#C1C1C1,#C07DFD"
const val VALUE_DEF_LAST_COLORS_TEXT = "#000000,#0000B3,#00802B,#E60000,#FFBF00,#FFFFFF"
const val VALUE_DEF_LAST_COLORS_PEN = "#000000,#0000B3,#00802B,#E60000,#FFBF00,#FFFFFF"
const val VALUE_DEF_LAST_COLORS_APP_BG = "#CCCCCC,#FF9800,#88C440,#00BBD5,#9C1AB1,#777777"
const val VALUE_DEF_LAST_COLORS_FOLDER = "#FEDF7A,#B0DCE8,#96E996,#F0A8BE,#A6A6A6,#CDB0E8"

// shared pref keys names //

const val KEY_LEGACY_WIDGET_PREFS = "widget_pref"

/**
 * Key names from the earlier settings layout, kept so their stored values can still be read.
 */
const val KEY_LEGACY_SHARED_PREFS: String = "activity_pref"
const val KEY_LEGACY_SORT_TYPE: String = "sort_type"
const val KEY_LEGACY_COLUMN_COUNT: String = "column_count"
const val KEY_LEGACY_APP_BG_COLOR: String = "bg_color"
const val KEY_LEGACY_LAST_NOTE_HOLDER: String = "def_holder"
const val KEY_LEGACY_LAST_NOTE_BG: String = "def_bg"
const val KEY_LEGACY_LAST_FOLDER_COLOR: String = "def_folder_color"
const val KEY_LEGACY_LAST_PEN_COLOR: String = "def_pen_color"
const val KEY_LEGACY_LAST_PEN_SIZE: String = "def_pen_size"
const val KEY_LEGACY_LAST_TEXT_COLOR: String = "def_text_color"
const val KEY_LEGACY_LAST_TEXT_SIZE: String = "def_text_size"
const val KEY_LEGACY_LAST_TEXT_ALIGN: String = "def_text_align"
const val KEY_LEGACY_LAST_TEXT_FONT: String = "def_text_font"
const val KEY_LEGACY_LAST_TOOL: String = "def_tool"

const val VALUE_LEGACY_FOLDER_COLORS = "#FFCC00,#1093F5,#88C440,#B994FF,#FF84AF,#b5b5b5"
/**
 * Sixteen app background colors, mixing upper and lower case hex digits.
 */
const val VALUE_LEGACY_APP_BGS = "#F6402C,#EB1460,#9C1AB1,#3D4DB7,#1093F5,#00BBD5,#009687,#46AF4A,#88C440,#CCDD1E,#FFC100,#000000,#FF9800,#FF5505,#cccccc,#5E7C8B"
const val VALUE_LEGACY_INPUT_COLORS = "#000000,#0037A8,#2D7D32,#FF0032,#FFCC00,#ffffff"

/**
 * Six fully opaque colors built at runtime through Color.argb, so this is a val rather than a
 * const.
 */
val LEGACY_COLOR_PALETTE = arrayListOf(
    Color.argb(255, 0, 0, 0), Color.argb(255, 0, 55, 168),
    Color.argb(255, 45, 125, 50), Color.argb(255, 255, 0, 50), Color.argb(255, 255, 205, 0),
    Color.argb(255, 255, 255, 255)
)

/**
 * Translates stored legacy alignment numbers to TEXT_ALIGN_ values. Both 51 and 8388659 become
 * left, and a number not in the map gives null from get.
 */
val LEGACY_TEXT_ALIGN_MAP = mapOf(51 to TEXT_ALIGN_LEFT, 49 to TEXT_ALIGN_CENTER, 53 to TEXT_ALIGN_RIGHT, 8388659 to TEXT_ALIGN_LEFT)

/**
 * Legacy note background index 0 to 5 mapped to a hex color. Index 0 gives the same string as
 * DEF_COLOR_YELLOW.
 */
val LEGACY_NOTE_BG_COLOR_MAP = mapOf(
    0 to "#FFD200",
    1 to "#90e8fd",
    2 to "#d9b2fd",
    3 to "#e1e1e1",
    4 to "#a1fea0",
    5 to "#ffbbd0"
)

/**
 * Same colors in the same order as VALUE_LEGACY_FOLDER_COLORS, but in lower case, so a
 * case-sensitive string comparison between the two would not match.
 */
val LEGACY_FOLDER_BG_COLOR_MAP = mapOf(
    0 to "#ffcc00",
    1 to "#1093f5",
    2 to "#88c440",
    3 to "#b994ff",
    4 to "#ff84af",
    5 to "#b5b5b5"
)

const val CONTENT_TYPE_NORMAL = 0
const val CONTENT_TYPE_TRASH = 1
const val CONTENT_TYPE_REMINDERS = 2
const val CONTENT_TYPE_SEARCH = 3

/**
 * Duration is a Long as animator APIs expect. The hidden offset (360) lies beyond the closed one
 * (250), and opened is 0.
 */
const val MAIN_MENU_ANIMATION_DURATION = 300L
const val MAIN_MENU_TRANSLATION_CLOSED = 250
const val MAIN_MENU_TRANSLATION_OPENED = 0
const val MAIN_MENU_TRANSLATION_HIDDEN = 360

const val DRAG_ENTER_ALPHA = 0.3f

const val KEY_SUBSCRIPTION_STATUS = "gfhdy675yrhd7sjhsikf849fkf049k"

/**
 * The three subscription states are distinct strings, so a stored status can be told apart by
 * string equality.
 */
const val SUB_PARTIAL = "kdujsdjklnfds78980fsdkjlnflskjdf897f"
const val SUB_VALID = "oejmfg78d9fjmfldf789sdfufd98vdf"
const val SUB_INVALID = "bnnkjvsdlkvf89vsjos908vcjsojv90"

// purchase flow status
const val PURCHASE_FLOW_STATUS_STARTED = 0
const val PURCHASE_FLOW_STATUS_ENDED = 1

// content image theme types
const val THEME_SOLID_COLOR = 0
const val THEME_USER_IMAGE = 1

// account status
const val ACC_STATUS_LOGGED_OUT = 0
/**
 * Codes are not declared in numeric order: DELETED (7) comes before PROGRESS_LOGOUT (6). All nine
 * values from 0 to 8 are distinct.
 */
const val ACC_STATUS_PENDING_VERIFICATION = 1
const val ACC_STATUS_LOGGED_IN = 2
const val ACC_STATUS_ERROR = 3
const val ACC_STATUS_PROGRESS_LOGIN = 4
const val ACC_STATUS_PENDING_MIGRATION_CONFIRMATION = 5
const val ACC_STATUS_DELETED = 7
const val ACC_STATUS_PROGRESS_LOGOUT = 6
const val ACC_STATUS_PROGRESS_MIGRATE = 8

// share flow constants
const val SHARE_MENU_CLOSE = 0
/**
 * Share menu 0 means closed, and the other values pick what is shared.
 */
const val SHARE_MENU_TEXT = 1
const val SHARE_MENU_DRAWING = 2
const val SHARE_MENU_SCREENSHOT = 3

const val DECOR_TYPE_BG = 0
const val DECOR_TYPE_HOLDER = 1
const val DECOR_TYPE_FONT = 2
