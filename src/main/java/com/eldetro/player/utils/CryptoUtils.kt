/*
 * Holds string constants stored reversed; each getter reverses its literal on every read, so each
 * access builds a new string and nothing is cached.
 */
package com.eldetro.player.utils

object CryptoUtils {
    val eldeTroUrl get() = "8u3m.VTsmahS/ur.smahsvtpi//:sptth".reversed()
    val pandaTvUrl get() = "VT/EERF/hcivonomiD/VT/hcivonomiD/moc.tnetnocresubuhtig.war//:sptth".reversed()
    val mediatekaUrl get() = "u3m.aketaidem/niam/sdaeh/sfer/VTPI/etaerc-vtsuzus/moc.tnetnocresubuhtig.war//:sptth".reversed()
    /**
     * Editing a value means writing the wanted text backwards, because the getter reverses
     * whatever literal it holds.
     */
    val halvaTvUrl get() = "u3m.kaTvaZvT/au.cc.katazvt//:ptth".reversed()
    
    /**
     * Points at whichever URL eldeTroUrl yields, so changing that getter also changes the default.
     */
    val defaultPlaylistUrl get() = eldeTroUrl
    
    val dimonovichFilmsUrl get() = "u3m.SMLIF/EERF/hcivonomiD/VT/hcivonomiD/moc.tnetnocresubuhtig.war//:sptth".reversed()
    val mediaUzUrl get() = "ZUaideM/niam/sdaeh/sfer/vt/1orblimahS/moc.tnetnocresubuhtig.war//:sptth".reversed()
    val epgIt999Url get() = "zg.lmx.2gpe/ur.999ti.gpe//:ptth".reversed()
}
