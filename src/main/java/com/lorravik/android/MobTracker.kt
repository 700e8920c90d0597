/*
 * Keeps current mobs by id in a concurrent map. upsert adds or replaces a mob, onMove and
 * changeState mutate the stored object and stamp lastSeenMs, and events for unknown ids are
 * ignored.
 */
package com.lorravik.android

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class MobTracker { private val mobs=ConcurrentHashMap<Int,DetectedMob>()
 fun upsert(mob:DetectedMob){mobs[mob.id]=mob;Log.i(TAG,"MOB id=${mob.id} type=${mob.typeId} name=${mob.name} tier=${mob.networkTier} rarity=${mob.rarity} enchant=${mob.enchantment} x=${mob.x} y=${mob.y} total=${mobs.size}")}
 fun onMove(id:Int,x:Float,y:Float){mobs[id]?.let{it.x=x;it.y=y;it.lastSeenMs=System.currentTimeMillis()}}
 fun changeState(id:Int,enchant:Int){mobs[id]?.let{it.enchantment=enchant;it.lastSeenMs=System.currentTimeMillis()}}
 fun remove(id:Int){if(mobs.remove(id)!=null)Log.d(TAG,"MOB_LEAVE id=$id total=${mobs.size}")}
 fun get(id:Int):DetectedMob?=mobs[id]
 fun clear(){mobs.clear()}
 /**
  * The list holds the same mob objects, so later moves change them.
  */
 fun snapshot():List<DetectedMob> =mobs.values.sortedBy{it.id}
 companion object{private const val TAG="LorravikMobs"}
}
