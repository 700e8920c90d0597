/*
 * Learns which tier a living mob type yields by pairing pending living mobs with harvestables seen
 * later. observeMob parks each mob by id. observeHarvestable looks for exactly one matching
 * pending mob and feeds the harvestable's tier into register, which keeps one record per type and
 * category and raises its confidence with repeats. confirmedTier answers only for CONFIRMED
 * records.
 */
package com.lorravik.android

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

class MobTierLearning { private val records = ConcurrentHashMap<String, TierLearningRecord>(); private val pending = ConcurrentHashMap<Int, PendingLivingMob>()
 fun observeMob(mob:DetectedMob,info:LivingResourceInfo){pending[mob.id]=PendingLivingMob(mob.id,mob.typeId,info.category,info.tier,mob.networkTier,info.enchantment,mob.x,mob.y);prune()}
 fun observeHarvestable(harvestable:DetectedResource,category:ResourceCategory):TierLearningRecord?{if(harvestable.tier !in 1..8||category==ResourceCategory.NONE)return null;prune();val now=System.currentTimeMillis()
 // dist is squared, so 625 means 25 units. A mob matches by type id or by radius, and only if it
 // was seen within 20 s.
 val candidates=pending.values.filter{it.category==category&&it.enchant==harvestable.enchantment&&(it.typeId==harvestable.mobileTypeId||dist(it.x,it.y,harvestable.x,harvestable.y)<=625f)&&now-it.seen<=20_000L}
 // Zero or several candidates teach nothing. Without a valid network tier, the pairing needs the
 // mob within 10 units and seen within 10 s.
 if(candidates.size!=1)return null;val mob=candidates[0];val networkTier=mob.networkTier in 1..8;val spatial=!networkTier&&sqrt(dist(mob.x,mob.y,harvestable.x,harvestable.y))<=10f&&now-mob.seen<=10_000L
 if(!networkTier&&!spatial)return null;pending.remove(mob.id);return register(mob,harvestable.tier,!networkTier)}
 fun confirmedTier(type:Int,category:ResourceCategory):Int?=records["$type:${category.name}"]?.takeIf{it.confidence==TierConfidence.CONFIRMED}?.tier
 /**
  * For example, three network-backed matches with the same tier move the record through CANDIDATE,
  * PROBABLE and CONFIRMED. A differing tier sets CONFLICT and leaves the tier unchanged. Once a
  * record needs revalidation, every match counts as a revalidation, and three are needed.
  */
 private fun register(mob:PendingLivingMob,t:Int,revalidate:Boolean):TierLearningRecord{val key="${mob.typeId}:${mob.category.name}";val r=records[key];if(r==null){val rec=TierLearningRecord(mob.typeId,mob.category,t,confidence=if(revalidate)TierConfidence.REVALIDATION_REQUIRED else TierConfidence.CANDIDATE,revalidations=if(revalidate)1 else 0);records[key]=rec;return rec};if(r.tier!=t){r.confidence=TierConfidence.CONFLICT;return r};if(revalidate||r.confidence==TierConfidence.REVALIDATION_REQUIRED){r.revalidations++;r.confidence=if(r.revalidations>=3)TierConfidence.CONFIRMED else TierConfidence.REVALIDATION_REQUIRED}else{r.confirmations++;r.confidence=when{r.confirmations>=3->TierConfidence.CONFIRMED;r.confirmations==2->TierConfidence.PROBABLE;else->TierConfidence.CANDIDATE}};return r}
 /**
  * Drops entries older than 20 s, then evicts the oldest until 4096 remain.
  */
 private fun prune(){val now=System.currentTimeMillis();pending.entries.removeIf{now-it.value.seen>20_000};if(pending.size>4096)pending.values.sortedBy{it.seen}.take(pending.size-4096).forEach{pending.remove(it.id)}}
 private fun dist(a:Float,b:Float,c:Float,d:Float)=(a-c)*(a-c)+(b-d)*(b-d)
}
