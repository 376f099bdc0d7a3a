package com.alrira.joipad

/**
 * JoiPad keeps one but reads no member of it: processGamepadEvent and processJoystickEvent turn
 * d-pad keys and hat axes into keycodes themselves.
 */
class DPad
