/*
 * Implements many unrelated callbacks behind one two-argument function type. These are state
 * savers that flatten text styles into lists or single values, composable blocks that emit a fixed
 * label, icon or screen, a choice between two recordings, an audio mode listener registration and
 * the construction of a recorder watch. The classId given at construction alone decides which
 * branch every invoke call runs, so each instance keeps one behaviour for its whole lifetime. Both
 * arguments arrive untyped and each branch casts them, so passing the wrong types for the chosen
 * id throws ClassCastException. The saver branches call save with other savers, so saving one
 * paragraph style fans out into several nested results.
 */
package androidx.compose.ui.text

import android.content.Context
import android.media.AudioManager
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextMotion
import androidx.room.util.close
import com.lormevan.jemrec.calls.CallMatchLambda0
import com.lormevan.jemrec.capture.CallMonitorService
import com.lormevan.jemrec.capture.RecorderWatch
import com.lormevan.jemrec.capture.WatchForLambda4
import com.lormevan.jemrec.recorder.DaemonClientLambda1
import com.lormevan.jemrec.recordings.Recording
import com.lormevan.jemrec.ui.MainScreen

// Several small lambdas merged into one class; classId picks which one runs.
class SaversLambda5(val classId:Byte) : Function2<Any?,Any?,Any?> {
/**
 * Saver branches take a SaveableHolder first and the value second, composable branches take the
 * composer and an int of flags, and the rest take a Context or two Recordings.
 */
override fun invoke(p:Any?,p2:Any?):Any?{
// Ids 0 through 28 each have their own branch; any other byte value, such as 29 or a negative id,
// falls to the else branch and draws the cancel icon.
return when(classId.toInt()){
7->
{var saveableHolder=p as SaveableHolder;var styles=p2 as TextLinkStyles;
// No keys are stored, so only the position in the list tells the four states apart: index 0 is the
// plain style, then focused, hovered and pressed.
arrayListOf<Any?>(save(styles.style,SpanStyleSaver,saveableHolder),save(styles.focusedStyle,SpanStyleSaver,saveableHolder),save(styles.hoveredStyle,SpanStyleSaver,saveableHolder),save(styles.pressedStyle,SpanStyleSaver,saveableHolder))
}
6->
{var saveableHolder2=p as SaveableHolder;var spanStyle=p2 as SpanStyle;
// Fourteen entries. Most go through their own saver, but the fixed -1 at index 5 and
// fontFeatureSettings at index 6 are put in as they are. The color is taken from the foreground
// style rather than from a field of its own.
arrayListOf<Any?>(save(spanStyle.textForegroundStyle.color,ColorSaver,saveableHolder2),save(spanStyle.fontSize,TextUnitSaver,saveableHolder2),save(spanStyle.fontWeight,FontWeightSaver,saveableHolder2),save(spanStyle.fontStyle,FontStyleSaver,saveableHolder2),save(spanStyle.fontSynthesis,FontSynthesisSaver,saveableHolder2),-1,
spanStyle.fontFeatureSettings,save(spanStyle.letterSpacing,TextUnitSaver,saveableHolder2),save(spanStyle.baselineShift,BaselineShiftSaver,saveableHolder2),save(spanStyle.textGeometricTransform,TextGeometricTransformSaver,saveableHolder2),save(spanStyle.localeList,LocaleListSaver,saveableHolder2),save(spanStyle.background,ColorSaver,saveableHolder2),save(spanStyle.textDecoration,TextDecorationSaver,saveableHolder2),save(spanStyle.shadow,ShadowSaver,saveableHolder2))
}
5->
{var saveableHolder3=p as SaveableHolder;var urlAnnotation=p2 as UrlAnnotation;
// The annotation is stored as its url string alone, with no list around it.
urlAnnotation.url
}
4->
{var saveableHolder4=p as SaveableHolder;var verbatimTtsAnnotation=p2 as VerbatimTtsAnnotation;
verbatimTtsAnnotation.verbatim
}
3->
{var saveableHolder5=p as SaveableHolder;var mode=p2 as LineHeightStyle.Mode;
// Mode, Trim, the emoji match, line break and linearity each reduce to one primitive field, and
// that field is the whole saved form.
mode.value
}
2->
{var saveableHolder6=p as SaveableHolder;var trim=p2 as LineHeightStyle.Trim;
trim.value
}
1->
{var saveableHolder7=p as SaveableHolder;var alignment=p2 as LineHeightStyle.Alignment;
// Alignment is kept only as its top ratio float.
alignment.topRatio
}
28->
{var composer2=p as GapComposer;var int2=p2 as Int;
// The first test gets the low bit of the flags; the second is false only when the low two bits are
// exactly 2, so flags 2 gives false and flags 3 gives true. When shouldExecute declines, the group
// is skipped instead of drawn again.
if(composer2.shouldExecute(int2 and 1,(int2 and 3!=2)))
Text("Number to call",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer2,6,0,0x3fffe)
else composer2.skipToGroupEnd()
Unit
}
27->
{var composer3=p as GapComposer;var int3=p2 as Int;
if(composer3.shouldExecute(int3 and 1,(int3 and 3!=2)))
Text("Never an emergency number",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer3,6,0,0x3fffe)
else composer3.skipToGroupEnd()
Unit
}
26->
{var composer4=p as GapComposer;var int4=p2 as Int;
if(composer4.shouldExecute(int4 and 1,(int4 and 3!=2)))
Text("A code ending in # is not a call",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer4,6,0,0x3fffe)
else composer4.skipToGroupEnd()
Unit
}
25->
{var composer5=p as GapComposer;var int5=p2 as Int;
if(composer5.shouldExecute(int5 and 1,(int5 and 3!=2)))
Text("Test call",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer5,6,0,0x3fffe)
else composer5.skipToGroupEnd()
Unit
}
0->
{var saveableHolder8=p as SaveableHolder;var paragraphStyle=p2 as ParagraphStyle;
// Nine entries in a fixed order, each passed to its field's saver, so platformStyle and
// lineHeightStyle nest further saved values inside this list.
arrayListOf<Any?>(save(paragraphStyle.textAlign,TextAlignSaver,saveableHolder8),save(paragraphStyle.textDirection,TextDirectionSaver,saveableHolder8),save(paragraphStyle.lineHeight,TextUnitSaver,saveableHolder8),save(paragraphStyle.textIndent,TextIndentSaver,saveableHolder8),save(paragraphStyle.platformStyle,PlatformParagraphStyleSaver,saveableHolder8),save(paragraphStyle.lineHeightStyle,LineHeightStyleSaver,saveableHolder8),save(paragraphStyle.lineBreak,LineBreakSaver,saveableHolder8),save(paragraphStyle.hyphens,HyphensSaver,saveableHolder8),save(paragraphStyle.textMotion,TextMotionSaver,saveableHolder8))
}
8->
{var saveableHolder9=p as SaveableHolder;var platformParagraphStyle=p2 as PlatformParagraphStyle;
// includeFontPadding goes in as a raw Boolean; only the emoji match goes through a saver.
arrayListOf<Any?>(platformParagraphStyle.includeFontPadding,save(platformParagraphStyle.emojiSupportMatch,emojiSupportMatchSaver,saveableHolder9))
}
9->
{var saveableHolder10=p as SaveableHolder;var emojiSupportMatch=p2 as EmojiSupportMatch;
emojiSupportMatch.value
}
10->
{var saveableHolder11=p as SaveableHolder;var lineBreak=p2 as LineBreak;
lineBreak.mask
}
11->
{var saveableHolder13=p as SaveableHolder;var motion=p2 as TextMotion;
// Linearity is saved through its saver, while the subpixel flag stays a raw Boolean.
arrayListOf<Any?>(save(motion.linearity,TextMotionLinearitySaver,saveableHolder13),motion.subpixelTextPositioning)
}
12->
{var saveableHolder12=p as SaveableHolder;var linearity=p2 as TextMotion.Linearity;
linearity.value
}
21->
{var composer8=p as GapComposer;var int8=p2 as Int;
if(composer8.shouldExecute(int8 and 1,(int8 and 3!=2)))
Text("The message runs until the caller hangs up, or until they have been silent for 30 seconds. Until then your phone is in that call: you cannot make a call without ending it, and other calls wait. A caller somewhere noisy may never count as silent, and then it lasts until they hang up.",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer8,0,0,0x3fffe)
else composer8.skipToGroupEnd()
Unit
}
22->
{var composer9=p as GapComposer;var int9=p2 as Int;
if(composer9.shouldExecute(int9 and 1,(int9 and 3!=2)))
Text("Answer calls again?",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer9,6,0,0x3fffe)
else composer9.skipToGroupEnd()
Unit
}
23->
{var composer10=p as GapComposer;var int10=p2 as Int;
if(composer10.shouldExecute(int10 and 1,(int10 and 3!=2)))
Text("All of it, from the start, and no sound from around this phone.",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer10,6,0,0x3fffe)
else composer10.skipToGroupEnd()
Unit
}
24->
{var composer11=p as GapComposer;var int11=p2 as Int;
if(composer11.shouldExecute(int11 and 1,(int11 and 3!=2)))
Text("Did the caller hear your greeting?",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer11,6,0,0x3fffe)
else composer11.skipToGroupEnd()
Unit
}
19->
{var composer12=p as GapComposer;var int12=p2 as Int;
if(composer12.shouldExecute(int12 and 1,(int12 and 3!=2)))
Text("Carrier voicemail",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer12,6,0,0x3fffe)
else composer12.skipToGroupEnd()
Unit
}
20->
{var composer13=p as GapComposer;var int13=p2 as Int;
if(composer13.shouldExecute(int13 and 1,(int13 and 3!=2)))
Text("No limit?",null,0L,null,    0L,null,null,0L,null,0L,    0,    false,    0,    0,    null,composer13,6,0,0x3fffe)
else composer13.skipToGroupEnd()
Unit
}
13->
{var composer17=p as GapComposer;var int17=p2 as Int;
// Branches 13 and 14 emit no content: they only skip the group when the composer declines, and
// otherwise return Unit.
if(!composer17.shouldExecute(int17 and 1,(int17 and 3!=2)))
composer17.skipToGroupEnd()
Unit
}
14->
{var composer18=p as GapComposer;var int18=p2 as Int;
if(!composer18.shouldExecute(int18 and 1,(int18 and 3!=2)))
composer18.skipToGroupEnd()
Unit
}
16->
{var recording=p as Recording;var recording1=p2 as Recording;
// The second recording wins only when it is a message and the first is not. When both are messages
// or neither is, the first is returned; for example, a plain first recording and a message second
// gives the second.
if(recording1.message&&!recording.message) recording1 else recording
}
17->
{var context=p as Context;var onModeChangedListener=p2 as AudioManager.OnModeChangedListener;
// The listener's callbacks are dispatched through the context's main executor, so they run on the
// main thread.
context.getSystemService(AudioManager::class.java).addOnModeChangedListener(context.getMainExecutor(),onModeChangedListener)
Unit
}
15->
{var composer20=p as GapComposer;var int20=p2 as Int;
if(composer20.shouldExecute(int20 and 1,(int20 and 3!=2)))
MainScreen(null,composer20,0)
else composer20.skipToGroupEnd()
Unit
}
18->
{var context2=p as Context;var watchHooks=p2 as CallMonitorService.Companion.WatchHooks;
// Three DaemonClientLambda1 and two WatchForLambda4 instances are built on the same context and
// differ only in their last argument. CallMatchLambda0(17) fills one slot, and every other slot
// gets null.
RecorderWatch(DaemonClientLambda1(context2,1),DaemonClientLambda1(context2,2),DaemonClientLambda1(context2,3),WatchForLambda4(context2,null,0),WatchForLambda4(context2,null,1),null,null,CallMatchLambda0(17),null,null,null)
}
else->
{var composer=p as GapComposer;var int=p2 as Int;
if(composer.shouldExecute(int and 1,(int and 3!=2)))
// The tint is read from the current color scheme during composition, so the icon takes the theme's
// onSurface color.
Icon(close,"Cancel selection",null,(composer.consume(LocalColorScheme) as ColorScheme).onSurface,composer,0x30,0x4)
else composer.skipToGroupEnd()
Unit
}
}
}
}
