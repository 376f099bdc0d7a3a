/*
 * Builds an on-screen game pad over a host activity's view and turns touches, physical gamepad
 * buttons and joystick motion into key-down and key-up calls on the callbacks passed to JoiPad.
 * init inflates the layout into view and reads per-id settings (key codes, scale, opacity,
 * orientation) from the Paper store, or from the intent's extras when none are stored, then wires
 * the buttons. Touch listeners and the two process methods read the key code fields when each
 * event arrives, while button labels are set from them once in init. Orientation changes are
 * written back to the same Paper entry keyed by id, so the next init with that id starts from
 * them.
 */
package com.alrira.joipad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import io.paperdb.Paper

import kotlin.math.abs
import kotlin.math.atan2

/**
 * id keys the Paper entry that holds this pad's settings. intent supplies the "type", "cheats" and
 * "copyText" flags and the fallback settings. onKeyDown and onKeyUp receive Android key codes.
 * onLeftMouse and onRightMouse receive raw screen coordinates from the mouse overlay. Before init
 * runs, processGamepadEvent uses the built-in default key codes below.
 */
class JoiPad(
    val activity: Activity,
    val intent: Intent,
    val view: ViewGroup,
    val id: String,
    val lang: String,
    val onKeyDown: (Int) -> Unit,
    val onKeyUp: (Int) -> Unit,
    val onLeftMouse: (Float, Float) -> Unit,
    val onRightMouse: (Float, Float) -> Unit,
    val onClose: () -> Unit,
 ) {
    val TAG = "JoiPad"

    // Keycode Defaults
    internal var xKeyCode = KeyEvent.KEYCODE_X
    internal var yKeyCode = KeyEvent.KEYCODE_Y
    internal var zKeyCode = KeyEvent.KEYCODE_Z
    internal var aKeyCode = KeyEvent.KEYCODE_A
    internal var bKeyCode = KeyEvent.KEYCODE_B
    internal var cKeyCode = KeyEvent.KEYCODE_C
    /**
     * lKeyCode and rKeyCode drive the enter and escape buttons. The gamepad's START and SELECT
     * keys send fixed ENTER and ESCAPE codes instead of these.
     */
    internal var lKeyCode = KeyEvent.KEYCODE_ENTER
    internal var rKeyCode = KeyEvent.KEYCODE_ESCAPE

    // Layout Defaults
    internal var btnOpacity = 100
    /**
     * init overwrites btnOpacity and btnScale from the stored or intent values, falling back to
     * 100, and passes them to Utils.changeOpacity and Utils.resizeView.
     */
    internal var btnScale = 100
    internal var lastScale = btnScale

    /**
     * The direction the on-screen arrow pad holds down: 0 for none, 1 up, 2 right, 3 down, 4 left,
     * using getAngle's sector numbers. Every key-down sent for a direction gets a matching key-up
     * when this value changes or the touch ends.
     */
    private var angle = 0
    /**
     * Sector of the latest touch point, compared with angle to decide whether anything must be
     * released or pressed.
     */
    private var nAngle: Int = 0

    /**
     * Scratch touch coordinates inside the arrow pad. Only its touch listener uses them, to
     * compute nAngle.
     */
    private var posX = 0F
    private var posY = 0F

    private val dpad = DPad()

    /**
     * Call this once per instance. Each call inflates the layout into view again and adds another
     * keyboard and, where enabled, another cheat button.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun init() {
        // Paper must be initialised before getValues and getOrientation read Paper.book(). The
        // language is applied before inflation, so anything it changes is in place when the views
        // are created.
        Paper.init(activity)

        Utils.applyLanguage(activity, lang)

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with view as root attaches the layout to it, which is why every lookup below
        // goes through view.findViewById.
        val root: ViewGroup = inflater.inflate(R.layout.gamepad_layout, view) as ViewGroup

        val joiLay: RelativeLayout = view.findViewById(R.id.joiLay)
        val joiLayChild: RelativeLayout = view.findViewById(R.id.joiLayChild)

        val miscLay: RelativeLayout = view.findViewById(R.id.miscLay)
        val miscLayChild: RelativeLayout = view.findViewById(R.id.miscLayChild)
        val miscLayChildButtonLay: LinearLayout = view.findViewById(R.id.miscLayChildButtonLay)

        val topShowButton: AppCompatImageButton = view.findViewById(R.id.topShowButton)
        val bottomShowButton: AppCompatImageButton = view.findViewById(R.id.bottomShowButton)
        val closeBtn: ImageButton = view.findViewById(R.id.closeBtn)
        val rotateBtn: ImageButton = view.findViewById(R.id.rotateBtn)
        val keyboardBtn: ImageButton = view.findViewById(R.id.keyboardBtn)
        val mouseBtn: ImageButton = view.findViewById(R.id.mouseBtn)
        val settingsBtn: ImageButton = view.findViewById(R.id.settingsBtn)

        val translateBtn: ImageButton = view.findViewById(R.id.translateBtn)

        val joiArrowLay: RelativeLayout = view.findViewById(R.id.joiArrowLay)
        val upBtn: ImageButton = view.findViewById(R.id.upBtn)
        val downBtn: ImageButton = view.findViewById(R.id.downBtn)
        val rightBtn: ImageButton = view.findViewById(R.id.rightBtn)
        val leftBtn: ImageButton = view.findViewById(R.id.leftBtn)

        val actionLay: RelativeLayout = view.findViewById(R.id.actionLay)
        val xBtn: Button = view.findViewById(R.id.xBtn)
        val yBtn: Button = view.findViewById(R.id.yBtn)
        val zBtn: Button = view.findViewById(R.id.zBtn)
        val aBtn: Button = view.findViewById(R.id.aBtn)
        val bBtn: Button = view.findViewById(R.id.bBtn)
        val cBtn: Button = view.findViewById(R.id.cBtn)

        val binaryLay: RelativeLayout = view.findViewById(R.id.binaryLay)
        val enterBtn: Button = view.findViewById(R.id.enterBtn)
        val escapeBtn: Button = view.findViewById(R.id.escapeBtn)

        val keyboardLay: LinearLayout = view.findViewById(R.id.keyboardLay)
        val mouseLay: RelativeLayout = view.findViewById(R.id.mouseLay)
        val mouseCloseBtn: ImageButton = view.findViewById(R.id.mouseCloseBtn)

        // Toggles the top panel between VISIBLE and INVISIBLE. INVISIBLE keeps its space in the
        // layout. The arrow points down while the panel is hidden and up while it shows.
        topShowButton.setOnClickListener {
            if (miscLayChild.visibility == View.VISIBLE) {
                miscLayChild.visibility = View.INVISIBLE
                topShowButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.arrow_down)
                )
            } else {
                miscLayChild.visibility = View.VISIBLE
                topShowButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.arrow_up)
                )
            }
        }

        // Mirror of the top toggle for the arrow pad panel, with the icons reversed: up while
        // hidden, down while shown.
        bottomShowButton.setOnClickListener {
            if (joiLayChild.visibility == View.VISIBLE) {
                joiLayChild.visibility = View.INVISIBLE
                bottomShowButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.arrow_up)
                )
            } else {
                joiLayChild.visibility = View.VISIBLE
                bottomShowButton.setImageDrawable(
                    ContextCompat.getDrawable(activity, R.drawable.arrow_down)
                )
            }
        }

        // The mouse button starts GONE. Its click listener is still attached further down, so
        // visibility is the only thing that keeps it out of reach.
        mouseBtn.visibility = View.GONE

        // Set default visibility
        if (intent.getStringExtra("type")
                .orEmpty()
                .contains("rpgm") && !intent.getStringExtra("type")
                .orEmpty()
                .contains("rpgmmv")
        ) {
            // Only types that contain "rpgm" but not "rpgmmv" start with the arrow pad panel
            // shown. For example "rpgmxp" passes, while "rpgmmv" and "renpy" keep the layout's own
            // default.
            joiLayChild.visibility = View.VISIBLE
            bottomShowButton.setImageDrawable(
                ContextCompat.getDrawable(activity, R.drawable.arrow_down)
            )
        }

        // Gestures on the mouse overlay: a single tap sends onLeftMouse and a long press sends
        // onRightMouse. Both pass rawX and rawY, which are screen coordinates rather than
        // positions inside mouseLay. Scroll, fling and show-press do nothing.
        val mouseGD = GestureDetectorCompat(activity, object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent?): Boolean {
                return false
            }
            override fun onShowPress(e: MotionEvent?) {
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                return false
            }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                return false
            }
            override fun onLongPress(e: MotionEvent?) {
                val px = e?.rawX
                val py = e?.rawY
                if (px != null && py != null) {
                    onRightMouse(px, py)
                }
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                val px = e?.rawX
                val py = e?.rawY
                if (px != null && py != null) {
                    onLeftMouse(px, py)
                }
                return true
            }
        })

        val mouseTouchListener = MouseTouchListener(mouseGD)
        mouseLay.setOnTouchListener(mouseTouchListener)

        // Local shorthand so the keyboard sizing below can be written in sdp units, converted by
        // Utils.
        fun sdpToPx(sdp: Int): Int {
            return Utils.sdpToPx(sdp, activity)
        }

        // Builds the on-screen keyboard. Each map in Utils.keyboardList becomes one centred
        // horizontal row, and each entry in it becomes a button: the entry's key is the code sent
        // on touch and its value is the label.
        Utils.keyboardList.forEach { map ->
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            val rowLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            row.layoutParams = rowLayoutParams

            keyboardLay.addView(row)

            // The base width counts 32 sdp per label character plus 2 sdp per key. The 2 sdp
            // matches the 1 sdp margin set on each side of every button below.
            var buttonsWidth = 0
            map.forEach { (_, name) ->
                buttonsWidth += name.length * sdpToPx(32) + sdpToPx(2)
            }
            val screenWidth = Utils.getScreenSize(activity).first

            // Spare screen width is split evenly over the row's keys by integer division, so a few
            // pixels may stay unused. Suppose 32 sdp converts to 64 px, 2 sdp to 4 px and 1 sdp to
            // 2 px. On a 1080 px screen, ten one-letter keys give a 680 px base and 40 px extra
            // each, so each button is 104 px wide and takes 108 px with its margins, filling the
            // row exactly. A row wider than the screen makes the extra negative and narrows every
            // key.
            val additionalWidth = (screenWidth - buttonsWidth) / map.size

            map.forEach { (key, name) ->
                val keyButton = AppCompatButton(activity)
                keyButton.text = name
                keyButton.setPadding(0, 0, 0, 0)
                keyButton.textSize = sdpToPx(4).toFloat()
                keyButton.setTextAppearance(activity, R.style.TextAppearance_AppCompat_Body1)
                keyButton.background = activity.resources.getDrawable(R.drawable.keyboard_button)

                // Down sends onKeyDown and up or cancel sends onKeyUp for the entry's key. The
                // animation runs on every event the listener sees, moves included. Returning false
                // lets the button's own touch handling still run.
                keyButton.setOnTouchListener(object : View.OnTouchListener {
                    @SuppressLint("ClickableViewAccessibility")
                    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {
                                onKeyDown(key)
                            }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                onKeyUp(key)
                            }
                        }
                        Utils.animateBtnTouchOnce(keyButton, activity)
                        return false
                    }
                })

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(sdpToPx(1), sdpToPx(1), sdpToPx(1), sdpToPx(1))
                layoutParams.width = (name.length * sdpToPx(32)) + additionalWidth
                layoutParams.height = sdpToPx(24)
                keyButton.layoutParams = layoutParams

                row.addView(keyButton)
            }
        }

        // Apply Values
        val values = getValues(intent, id)

        // Each field keeps its built-in default when the map lacks that key.
        xKeyCode = values["xKeyCode"] ?: KeyEvent.KEYCODE_X
        yKeyCode = values["yKeyCode"] ?: KeyEvent.KEYCODE_Y
        zKeyCode = values["zKeyCode"] ?: KeyEvent.KEYCODE_Z
        aKeyCode = values["aKeyCode"] ?: KeyEvent.KEYCODE_A
        bKeyCode = values["bKeyCode"] ?: KeyEvent.KEYCODE_B
        cKeyCode = values["cKeyCode"] ?: KeyEvent.KEYCODE_C
        lKeyCode = values["lKeyCode"] ?: KeyEvent.KEYCODE_ENTER
        rKeyCode = values["rKeyCode"] ?: KeyEvent.KEYCODE_ESCAPE

        // The stored keys are "opacity" and "scale", while the intent extras read by getValues are
        // named "btnOpacity" and "btnScale".
        btnOpacity = values["opacity"] ?: 100
        btnScale = values["scale"] ?: 100

        // The same "type" extra that chose the arrow pad's starting visibility also drives the
        // cheat and translate buttons. A missing "type" reads as empty and missing flags read as
        // false.
        val type = intent.getStringExtra("type").orEmpty()
        val cheats  = intent.getBooleanExtra("cheats", false)
        val copyText  = intent.getBooleanExtra("copyText", false)

        // A cheat button is added only when cheats is set and the type contains "rpgm" or is
        // exactly "renpy".
        if ((type.contains("rpgm") || type.contentEquals("renpy")) && cheats) {
            val cheatButton = ImageButton(activity)
            val layoutParams = FrameLayout.LayoutParams(
                sdpToPx(32),
                sdpToPx(32),
            )
            layoutParams.setMargins(sdpToPx(10), sdpToPx(0), sdpToPx(10), sdpToPx(0))
            cheatButton.layoutParams = layoutParams
            cheatButton.setImageResource(R.drawable.flare)
            cheatButton.background = activity.resources.getDrawable(R.drawable.round_button)

            // This is an exact match on type. "rpgmxp", "rpgmvx" and "rpgmvxace" send F6, and
            // "rpgmmv" sends 1. Everything else that passed the check above, "renpy" or any other
            // type containing "rpgm", sends F8.
            val cheatKeyCode: Int = when (type) {
                "rpgmxp" -> { KeyEvent.KEYCODE_F6 }
                "rpgmvx" -> { KeyEvent.KEYCODE_F6 }
                "rpgmvxace" -> { KeyEvent.KEYCODE_F6 }
                "rpgmmv" -> { KeyEvent.KEYCODE_1 }
                else -> { KeyEvent.KEYCODE_F8 }
            }

            cheatButton.setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            onKeyDown(cheatKeyCode)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            onKeyUp(cheatKeyCode)
                        }
                    }
                    Utils.animateBtnTouchOnce(cheatButton, activity)
                    return false
                }
            })

            // The button is appended to the end of the misc panel's button row, after the buttons
            // already there.
            miscLayChildButtonLay.addView(cheatButton)
        }

        // Translation is offered only for types containing "rpgm" with copyText set. Otherwise
        // translateBtn keeps its layout visibility and gets no listener.
        if (type.contains("rpgm") && copyText) {
            translateBtn.visibility = ImageButton.VISIBLE
            translateBtn.setOnClickListener {
                startGoogleTranslateIntent(activity)
            }        }

        // Set Listeners
        joiArrowLay.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Raising the pad on every event keeps it drawn above any overlapping siblings in
                // its parent.
                joiArrowLay.bringToFront()
                joiArrowLay.invalidate()

                // The centre of the touched view is the reference point for getAngle. posX and
                // posY are reset to the centre here, then replaced by the touch point for down and
                // move events.
                val initX: Float = v.width / 2F
                val initY: Float = v.height / 2F

                posX = joiArrowLay.width / 2F
                posY = joiArrowLay.height / 2F

                when (event.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        posX = event.x
                        posY = event.y
                        // A change of sector drives everything. An unchanged sector returns false
                        // and sends nothing, so holding still or moving within a sector never
                        // repeats a key. getAngle only yields 1 to 4, and angle is 0 after a
                        // release, so a new touch always takes the else branch and returns true.
                        // That keeps the gesture's later events coming to this listener.
                        nAngle = getAngle(initX, posX, initY, posY)
                        if (nAngle == angle) {
                            return false
                        } else {
                            // The old direction is released before the new one is pressed. Sliding
                            // from up to right sends up-release and then right-press, so at most
                            // one arrow key is held at a time.
                            if (angle != 0) {
                                when(angle) {
                                    1 -> {
                                        Utils.animateBtnTouch(upBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                                    }
                                    2 -> {
                                        Utils.animateBtnTouch(rightBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                                    }
                                    3 -> {
                                        Utils.animateBtnTouch(downBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                                    }
                                    4 -> {
                                        Utils.animateBtnTouch(leftBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                                    }
                                }
                            }
                            angle = nAngle
                            when(angle) {
                                1 -> {
                                    Utils.animateBtnTouch(upBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                                }
                                2 -> {
                                    Utils.animateBtnTouch(rightBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                                }
                                3 -> {
                                    Utils.animateBtnTouch(downBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                                }
                                4 -> {
                                    Utils.animateBtnTouch(leftBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                                }
                            }
                        }
                    }
                    // Any lift, cancel or outside event releases the held direction and clears
                    // angle, so the next touch starts with no direction held.
                    MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                        posX = joiArrowLay.width / 2F
                        posY = joiArrowLay.height / 2F
                        if (angle != 0) {
                            when(angle) {
                                1 -> {
                                    Utils.animateBtnTouch(upBtn, activity, false)
                                    onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                                }
                                2 -> {
                                    Utils.animateBtnTouch(rightBtn, activity, false)
                                    onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                                }
                                3 -> {
                                    Utils.animateBtnTouch(downBtn, activity, false)
                                    onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                                }
                                4 -> {
                                    Utils.animateBtnTouch(leftBtn, activity, false)
                                    onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                                }
                            }
                            angle = 0
                        }
                    }
                    // Same as the down branch: crossing into another sector while dragging swaps
                    // the held arrow key.
                    MotionEvent.ACTION_MOVE -> {
                        posX = event.x
                        posY = event.y
                        nAngle = getAngle(initX, posX, initY, posY)
                        if (nAngle == angle) {
                            return false
                        } else {
                            if (angle != 0) {
                                when(angle) {
                                    1 -> {
                                        Utils.animateBtnTouch(upBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                                    }
                                    2 -> {
                                        Utils.animateBtnTouch(rightBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                                    }
                                    3 -> {
                                        Utils.animateBtnTouch(downBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                                    }
                                    4 -> {
                                        Utils.animateBtnTouch(leftBtn, activity, false)
                                        onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                                    }
                                }
                            }
                            angle = nAngle
                            when(angle) {
                                1 -> {
                                    Utils.animateBtnTouch(upBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                                }
                                2 -> {
                                    Utils.animateBtnTouch(rightBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                                }
                                3 -> {
                                    Utils.animateBtnTouch(downBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                                }
                                4 -> {
                                    Utils.animateBtnTouch(leftBtn, activity, true)
                                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                                }
                            }
                        }
                    }
                }

                // Events that changed or released a direction are consumed.
                return true
            }
        })

        // Labels are the key code's name without its "KEYCODE_" prefix, so KEYCODE_ENTER shows as
        // ENTER. They are set only here, while the listeners below read the key code fields when
        // each touch arrives.
        val aKeyName = KeyEvent.keyCodeToString(aKeyCode)
        aBtn.text = aKeyName.removePrefix("KEYCODE_")

        // aKeyCode is read when each event arrives rather than copied now, so a key code changed
        // after init applies to the next press. The other letter buttons below follow the same
        // pattern.
        aBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(aKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(aKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(aBtn, activity)
                return false
            }
        })

        val bKeyName = KeyEvent.keyCodeToString(bKeyCode)
        bBtn.text = bKeyName.removePrefix("KEYCODE_")

        bBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(bKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(bKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(bBtn, activity)
                return false
            }
        })

        val cKeyName = KeyEvent.keyCodeToString(cKeyCode)
        cBtn.text = cKeyName.removePrefix("KEYCODE_")

        cBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(cKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(cKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(cBtn, activity)
                return false
            }
        })

        val xKeyName = KeyEvent.keyCodeToString(xKeyCode)
        xBtn.text = xKeyName.removePrefix("KEYCODE_")

        xBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(xKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(xKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(xBtn, activity)
                return false
            }
        })

        val yKeyName = KeyEvent.keyCodeToString(yKeyCode)
        yBtn.text = yKeyName.removePrefix("KEYCODE_")

        yBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(yKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(yKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(yBtn, activity)
                return false
            }
        })

        val zKeyName = KeyEvent.keyCodeToString(zKeyCode)
        zBtn.text = zKeyName.removePrefix("KEYCODE_")

        zBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(zKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(zKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(zBtn, activity)
                return false
            }
        })


        // The enter and escape buttons use the same label and press pattern, driven by lKeyCode
        // and rKeyCode.
        val lKeyName = KeyEvent.keyCodeToString(lKeyCode)
        enterBtn.text = lKeyName.removePrefix("KEYCODE_")

        enterBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(lKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(lKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(enterBtn, activity)
                return false
            }
        })

        val rKeyName = KeyEvent.keyCodeToString(rKeyCode)
        escapeBtn.text = rKeyName.removePrefix("KEYCODE_")

        escapeBtn.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        onKeyDown(rKeyCode)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        onKeyUp(rKeyCode)
                    }
                }
                Utils.animateBtnTouchOnce(escapeBtn, activity)
                return false
            }
        })

        closeBtn.setOnClickListener(CloseClickListener(this, closeBtn))

        // Switches between the two groups of orientations. Any landscape request becomes
        // SENSOR_PORTRAIT and any portrait request becomes SENSOR_LANDSCAPE, and the new value is
        // saved under id. The activity is changed first, so it still rotates if saving fails.
        rotateBtn.setOnClickListener {
            Utils.animateBtnTouchOnce(rotateBtn, activity)
            when (activity.requestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                }
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    setOrientation(intent, id, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
                else -> {
                    // Any other request, such as unspecified or full sensor, is left alone and
                    // nothing is saved.
                    return@setOnClickListener
                }
            }
        }

        keyboardBtn.setOnClickListener(KeyboardClickListener(
            keyboardLay, actionLay, joiArrowLay,
        ))

        mouseBtn.setOnClickListener(MouseButtonClickListener(
            mouseLay, mouseBtn,
        ))

        mouseCloseBtn.setOnClickListener(MouseCloseClickListener(
            mouseLay,
        ))

        settingsBtn.setOnClickListener(SettingsClickListener(
            this, xBtn, yBtn, zBtn, aBtn, bBtn, cBtn, enterBtn,
            escapeBtn, actionLay, joiArrowLay, miscLay, binaryLay,
            keyboardLay, topShowButton, bottomShowButton,
        ))

        // Set to the scale the views are resized to just below, so it matches their current size
        // once init returns.
        lastScale = btnScale

        // Only the four button layouts are scaled. The keyboard and the two show buttons are not
        // resized, though they do get the opacity below.
        Utils.resizeView(actionLay, btnScale)
        Utils.resizeView(joiArrowLay, btnScale)
        Utils.resizeView(miscLay, btnScale)
        Utils.resizeView(binaryLay, btnScale)

        Utils.changeOpacity(actionLay, btnOpacity)
        Utils.changeOpacity(joiArrowLay, btnOpacity)
        Utils.changeOpacity(keyboardLay, btnOpacity)
        Utils.changeOpacity(miscLay, btnOpacity)
        Utils.changeOpacity(binaryLay, btnOpacity)

        Utils.changeOpacity(topShowButton, btnOpacity)
        Utils.changeOpacity(bottomShowButton, btnOpacity)

        // The orientation is requested only after every view is set up, using the value stored for
        // id.
        activity.requestedOrientation = getOrientation(id)

        // The two show buttons are raised last so the panels they toggle cannot be drawn over
        // them.
        topShowButton.bringToFront()
        topShowButton.invalidate()
        bottomShowButton.bringToFront()
        bottomShowButton.invalidate()

    }

    /**
     * Sends clipboard text, with backslash control sequences stripped, to whatever app handles
     * ACTION_PROCESS_TEXT for plain text. The intent names no package, so the system picks the
     * handler. With no handler, startActivity throws ActivityNotFoundException and a short toast
     * is shown instead.
     */
    fun startGoogleTranslateIntent(context: Context) {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboard.primaryClip
            // Only the first clip item is used. No clip, no text or blank text returns without
            // opening anything.
            var clipText = clipData?.getItemAt(0)?.text?.toString() ?: ""

            if (clipText.isBlank()) {
                return
            }
            // Carriage returns are dropped and newlines become spaces before scanning, so a
            // backslash followed by n below can only be those two literal characters in the text.
            clipText = clipText.replace("\r", "").replace("\n", " ")

            var tmpString = ""
            val cArr = clipText.toCharArray()
            var cArrIdx = 0
            // A hand-rolled scanner: c is the current character and cArrIdx the index of the next
            // one. getOrNull turns running off the end into null, which ends the loop. The first
            // read cannot overrun, because blank text has already returned.
            var c: Char? = cArr[cArrIdx++]
            while(c != null) {
                // A backslash and the character after it are always dropped. For "\c" and "\n" the
                // following character is consumed too, and if it is "[" or "<", everything up to
                // and including the matching "]" or ">" is skipped as well.
                if (c == '\\') {
                    c = cArr.getOrNull(cArrIdx++)
                    when (c) {
                        'c' -> {
                            // For example, "\c[3]Hi" skips to the "]" and resumes at "H", giving
                            // "Hi". If the character after "\c" is not "[", it is dropped anyway,
                            // and the scan resumes one character later.
                            if (cArr.getOrNull(cArrIdx++) == '[') {
                                while (c != null && c != ']') {
                                    c = cArr.getOrNull(cArrIdx++)
                                }
                            }
                            c = cArr.getOrNull(cArrIdx++)
                        }
                        'n' -> {
                            // Same rule with angle brackets: "\n<x>Hello" becomes "Hello". Without
                            // a closing ">", the rest of the text is skipped.
                            if (cArr.getOrNull(cArrIdx++) == '<') {
                                while (c != null && c != '>') {
                                    c = cArr.getOrNull(cArrIdx++)
                                }
                            }
                            c = cArr.getOrNull(cArrIdx++)
                        }
                        else -> {
                            // Any other escape, such as "\!", is removed together with its one
                            // character. A trailing backslash reads null and ends the scan.
                            c = cArr.getOrNull(cArrIdx++)
                        }
                    }
                } else {
                    // Plain characters are copied in order.
                    tmpString += c
                    c = if (cArrIdx < cArr.size) cArr[cArrIdx++] else null
                }
            }
            Log.d("Text", tmpString)

            val sendIntent = Intent()
            with (sendIntent) {
                action = Intent.ACTION_PROCESS_TEXT
                type = "text/plain"
                // The read-only flag tells the receiving app that no replacement text is expected
                // back.
                putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                putExtra(Intent.EXTRA_PROCESS_TEXT, tmpString)
            }
            context.startActivity(sendIntent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Sorry, No Google Translation Installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps physical gamepad keys to the configured codes: X, Y, A and B to their own fields, R1 to
     * zKeyCode, L1 to cKeyCode, START to ENTER and SELECT to ESCAPE, with the four DPAD keys
     * passed through unchanged. Returns true for those keys whatever the action, and false for any
     * other key or an unknown source, so the caller can fall back to its default handling.
     */
    fun processGamepadEvent(keyEvent: KeyEvent): Boolean {
        if (keyEvent.source == InputDevice.SOURCE_UNKNOWN) {
            return false
        }

        when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_BUTTON_X -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(xKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(xKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_Y -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(yKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(yKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_R1 -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(zKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(zKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_A -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(aKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(aKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_B -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(bKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(bKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_L1 -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(cKeyCode)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(cKeyCode)
            }
            KeyEvent.KEYCODE_BUTTON_START -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_ENTER)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_ENTER)
            }
            KeyEvent.KEYCODE_BUTTON_SELECT -> when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_ESCAPE)
                KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_ESCAPE)
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                    KeyEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                }
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Runs two independent passes. The first reads the hat axes for D-pad and joystick sources and
     * sends a press or release only for down, up or cancel actions. It checks left, right, up,
     * then down, so at most one direction is sent. The second pass handles joystick moves. Only a
     * joystick move returns true; every other event returns false, even when the first pass sent
     * keys.
     */
    fun processJoystickEvent(motionEvent: MotionEvent): Boolean {
        if (motionEvent.source == InputDevice.SOURCE_DPAD || motionEvent.source == InputDevice.SOURCE_CLASS_JOYSTICK || motionEvent.source == InputDevice.SOURCE_JOYSTICK) {
            val xaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X)
            val yaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y)

            // Only hat values of exactly -1 or 1 count. Anything in between sends nothing.
            if (xaxis == -1.0F) {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                }
            } else {
                if (xaxis == 1.0F) {
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                    }
                } else {
                    if (yaxis == -1.0F) {
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                        }
                    } else {
                        if (yaxis == 1.0F) {
                            when (motionEvent.action) {
                                MotionEvent.ACTION_DOWN -> onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                            }
                        }
                    }
                }
            }
        }
        // Every historical sample, then the current one, produces one immediate down+up tap. A
        // held stick therefore taps once per sample, and the repeat rate follows the device's
        // event rate. Vertical wins ties (|x| <= |y|), and a negative y is up, as Android's axes
        // run. For example, (0.3, -0.8) taps DPAD_UP, (0.5, 0.5) taps DPAD_DOWN, and (0, 0) taps
        // nothing.
        if (motionEvent.source == InputDevice.SOURCE_JOYSTICK && motionEvent.action == MotionEvent.ACTION_MOVE) {
            // process all historical movement samples in the batch
            val historySize = motionEvent.historySize;

            // Historical positions run from 0, the oldest sample, to historySize - 1, the one just
            // before the current sample.
            for (i in 0 until historySize) {
                val result = processJoystickInput(motionEvent, i);
                if (result.second < 0 && abs(result.first) <= abs(result.second)) {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                    onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
                    continue
                }
                if ((result.second > 0 && abs(result.first) <= abs(result.second))) {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                    onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
                    continue
                }
                if (result.first > 0 && abs(result.first) > abs(result.second)) {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                    onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
                    continue
                }
                if (result.first < 0 && abs(result.first) > abs(result.second)) {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                    onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
                    continue
                }
            }

            // process the current movement sample in the batch (position -1)
            val result = processJoystickInput(motionEvent, -1)
            if (result.second < 0 && abs(result.first) <= abs(result.second)) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_UP)
                onKeyUp(KeyEvent.KEYCODE_DPAD_UP)
            } else if ((result.second > 0 && abs(result.first) <= abs(result.second))) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
                onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN)
            } else if (result.first > 0 && abs(result.first) > abs(result.second)) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
                onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
            } else if (result.first < 0 && abs(result.first) > abs(result.second)) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT)
                onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT)
            }
            return true
        }
        return false
    }


    /**
     * Takes each direction from the first axis that reads outside its flat zone: X, then HAT_X,
     * then Z for horizontal, and Y, then HAT_Y, then RZ for vertical. For example, a left stick at
     * rest with the hat pushed left gives (-1, 0). A historyPos of -1 means the current sample.
     */
    private fun processJoystickInput(event: MotionEvent, historyPos: Int): Pair<Float, Float> {
        val inputDevice: InputDevice = event.device

        // Calculate the horizontal distance to move by
        // using the input value from one of these physical controls:
        // the left control stick, hat axis, or the right control stick.
        var x = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_X, historyPos)
        if (x == 0f) {
            x = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_HAT_X, historyPos)
        }
        if (x == 0f) {
            x = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Z, historyPos)
        }

        // Calculate the vertical distance to move by
        // using the input value from one of these physical controls:
        // the left control stick, hat switch, or the right control stick.
        var y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Y, historyPos)
        if (y == 0f) {
            y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        }
        if (y == 0f) {
            y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_RZ, historyPos);
        }
        return Pair(x, y)
    }

    /**
     * Returns the axis value at historyPos, or the current value when historyPos is negative. It
     * returns 0 when the device reports no range for this axis and source, or when the value lies
     * within the flat band. With a flat of 0.1, a value of 0.05 gives 0 and -0.4 gives -0.4.
     */
    private fun getCenteredAxis(  event: MotionEvent, device: InputDevice, axis: Int, historyPos: Int): Float {
        val range: InputDevice.MotionRange? = device.getMotionRange(axis, event.source)

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            val flat: Float = range.flat;
            val value = if (historyPos < 0) event.getAxisValue(axis) else event.getHistoricalAxisValue(axis, historyPos)

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0F;
    }

    /**
     * Maps a touch point to a pad sector by the direction from the touch to the centre. atan2
     * gives -180 to 180 degrees, which are shifted to 0 to 360. A touch left of centre is 0, above
     * is 90, right is 180 and below is 270.
     */
    private fun getAngle(initX: Float, posX: Float, initY: Float, posY: Float): Int {
        val inRads = atan2(
            (initY - posY).toDouble(),
            (initX - posX).toDouble()
        )
        var angle = Math.toDegrees(inRads)
        if (angle < 0) {
            angle += 360
        }

        // Sectors are matched on whole degrees
        val degrees = angle.toInt()

        // Sectors: 46–135 is 1 (up), 136–225 is 2 (right), 226–315 is 3 (down), and 316–359 or
        // 0–45 is 4 (left). Truncation puts 45.9 in sector 4 and 135.9 in sector 1. A touch
        // exactly on the centre gives atan2(0, 0) = 0, so it counts as left. Every whole degree
        // from 0 to 359 is covered, so callers only ever see 1 to 4.
        if (46 <= degrees && degrees <= 135) {
            return 1
        } else if (136 <= degrees && degrees <= 225) {
            return 2
        } else if (226 <= degrees && degrees <= 315) {
            return 3
        } else if ((316 <= degrees && degrees <= 360) || (0 <= degrees && degrees <= 45)) {
            return 4
        } else {
            return 0
        }
    }

    /**
     * Returns ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE when there is no entry or the entry has no
     * "ori" key, so init locks to landscape by default.
     */
    private fun getOrientation(id: String): Int {
        return if (Paper.book().contains(id)) {
            // The orientation shares the per-id map with the button settings, stored under "ori".
            Paper.book().read<Map<String, Int>>(id)["ori"] ?: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Reads, changes and writes back the per-id entry. An existing map gets "ori" added; otherwise
     * the intent-derived settings are written along with it, so the first rotation also saves the
     * starting settings. Any failure, including missing intent extras, is only logged.
     */
    private fun setOrientation(intent: Intent, id: String, orientation: Int) {
        try {
            var values: MutableMap<String, Int>
            if (Paper.book().contains(id)) {
                values = Paper.book().read<MutableMap<String, Int>>(id)
            } else {
                values = getValues(intent, id)
            }
            values["ori"] = orientation
            Paper.book().write(id, values)
        } catch (e: Exception) {
            Log.d(TAG, "Can not save orientation.")
        }

    }


    /**
     * A stored entry for id is returned whole, and the intent is then not consulted. Only when
     * there is no entry are the extras read, and nothing is written here. Missing extras fall back
     * to 100 and the built-in key codes.
     */
    private fun getValues(intent: Intent, id: String): MutableMap<String, Int> {
        var values = mutableMapOf<String, Int>()

        if (Paper.book().contains(id)) {
            values = Paper.book().read<MutableMap<String, Int>>(id)
        } else {
            // With no stored entry, the intent must carry extras: a null bundle throws here, and
            // an extra of a type other than Int fails the cast.
            val bundle = intent.extras!!
            values["scale"] = (bundle["btnScale"] as Int?) ?: 100
            values["opacity"] = (bundle["btnOpacity"] as Int?) ?: 100
            values["xKeyCode"] = (bundle["xKeyCode"] as Int?) ?: KeyEvent.KEYCODE_X
            values["yKeyCode"] = (bundle["yKeyCode"] as Int?) ?: KeyEvent.KEYCODE_Y
            values["zKeyCode"] = (bundle["zKeyCode"] as Int?) ?: KeyEvent.KEYCODE_Z
            values["aKeyCode"] = (bundle["aKeyCode"] as Int?) ?: KeyEvent.KEYCODE_A
            values["bKeyCode"] = (bundle["bKeyCode"] as Int?) ?: KeyEvent.KEYCODE_B
            values["cKeyCode"] = (bundle["cKeyCode"] as Int?) ?: KeyEvent.KEYCODE_C
            values["lKeyCode"] = (bundle["lKeyCode"] as Int?) ?: KeyEvent.KEYCODE_ENTER
            values["rKeyCode"] = (bundle["rKeyCode"] as Int?) ?: KeyEvent.KEYCODE_ESCAPE
        }

        return values
    }

    companion object {
        // What the settings dialog's save button changes: the pad's fields and the views they
        // are shown on. SettingsClickListener fills it from what JoiPad.init hands it.
        class SettingsDialogHost(
            val pad: JoiPad,
            val xBtn: Button, val yBtn: Button, val zBtn: Button,
            val aBtn: Button, val bBtn: Button, val cBtn: Button,
            val enterBtn: Button, val escBtn: Button,
            val actionLay: RelativeLayout, val joipadDpad: RelativeLayout,
            val miscLay: RelativeLayout, val binaryLay: RelativeLayout,
            val keyboardLay: LinearLayout,
            val topShowButton: AppCompatImageButton, val bottomShowButton: AppCompatImageButton,
        )
    }
}
