// Stand-in for media3's Player (a renderer and a device are not rebuilt here).
package androidx.media3.common

interface Player
