package com.dormevex.johnsnes;

import com.dormevex.network.NetEmuActivity;

/**
 * The game screen started by RomListActivity with the extras "Path" and "AutoLoad". Everything,
 * including the net-play menu and the statics setDefaultPreferences and getAutoLoadState, comes
 * from NetEmuActivity and EmuActivity.
 */
public class MainActivity extends NetEmuActivity {
}
