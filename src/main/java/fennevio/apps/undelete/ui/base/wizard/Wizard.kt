/*
 * Runs a page-by-page wizard inside a RelativeLayout. Callers register steps with addStep, and
 * each step is a Builder holding its views, callbacks and navigation flags. The Back and Next
 * buttons call back() and next(), and both end in goTo. goTo chooses the button labels from the
 * target index and ends the wizard past either end. It also skips steps whose canEnter refuses,
 * records the page being left on pageStack, builds a step's views on its first visit and hands
 * them to the two SlidePresenters. pos and pageStack hold the shared navigation state, and Builder
 * setters that touch views are carried onto the UI thread.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import fennevio.apps.undelete.R
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import java.util.Stack
import kotlin.LazyThreadSafetyMode.NONE
import kotlin.properties.Delegates
import tiny.lib.log.Log2
import tiny.lib.misc.AppContext
import tiny.lib.misc.api.ApiRange
import tiny.lib.support.LogUtils
import tiny.lib.ui.dialogs.alert.Alert
import tiny.lib.support.android.ui.UiGuard

/**
 * Puts the text into the child after the shown one and shows that child, as TextSwitcher.setText
 * does, but finds that child from the shown index: under Robolectric the switcher keeps the shown
 * index apart from the field that getNextView reads, so setText would write into a hidden child.
 */
private fun TextSwitcher.show(text: CharSequence) {
    (getChildAt((displayedChild + 1) % childCount) as TextView).text = text
    // showNext makes the child just written the shown one and runs the switcher's in and out
    // animations, which setAnimations sets for the page text.
    showNext()
}

/**
 * Child views are looked up lazily by id, without locking, so the layout must contain all five ids
 * and they must be read on the UI thread.
 */
class Wizard(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    /**
     * Page numbers follow the order of addStep calls, so the first step added is page 0.
     */
    val steps = mutableListOf<Builder>()
    /**
     * -1 until the first page is shown; next() then goes to page 0, and goTo has nothing to push
     * or hide.
     */
    var pos = -1
    val backButton by lazy(NONE) { findViewById<Button>(R.id.wizardBackButton)!! }
    val nextButton by lazy(NONE) { findViewById<Button>(R.id.wizardNextButton)!! }
    val titlePresenter by lazy(NONE) { findViewById<SlidePresenter>(R.id.titlePresenter)!! }
    val contentPresenter by lazy(NONE) { findViewById<SlidePresenter>(R.id.contentPresenter)!! }
    val layoutInflater by lazy(NONE) { LayoutInflater.from(context) }
    /**
     * Runs when back() runs out of history or goTo gets a negative page.
     */
    var exitClosure: () -> Unit = {}
    /**
     * Runs when goTo is asked for a page past the last step.
     */
    var finishClosure: () -> Unit = {}
    /**
     * Pages left earlier, most recent on top.
     */
    val pageStack = Stack<Int>()

    /**
     * Looked up again on every access rather than cached.
     */
    val progressBar: SmoothProgressBar
        get() = findViewById<SmoothProgressBar>(R.id.wizardProgress)!!

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attached after inflation so the lazy lookups can find the buttons.
        backButton.setOnClickListener { back() }
        nextButton.setOnClickListener { next() }
    }

    /**
     * init runs before the step has a wizard or views, so calling path, setText or textView inside
     * it throws IllegalStateException from Delegates.notNull.
     */
    fun addStep(init: Builder.() -> Unit): Builder {
        val step = Builder()
        step.init()
        steps.add(step)
	return step
    }

    fun setExit(exit: () -> Unit) {
        this.exitClosure = exit
    }

    fun next() {
        // Taps are dropped while Next is disabled or either presenter is animating, so a quick
        // double tap moves only one page.
        if (nextButton.isEnabled && !titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
            if (pos < 0)
                goTo(pos + 1)
            else {
                val s = steps[pos]
                // A step given a target by path goes there instead of pos + 1, and its own
                // noHistory decides whether it is pushed.
                if (s.canGoNext(s)) {
                    if (s.jumpTo >= 0)
                        goTo(s.jumpTo, s.noHistory)
                    else
                        goTo(pos + 1, s.noHistory)
                }
            }
        }
    }

    fun back() {
        if (backButton.isEnabled && !titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
            if (pos >= 0) {
                val s = steps[pos]
                if (s.canGoBack(s)) {
                    // Back returns to the top of the stack rather than pos - 1, so it retraces
                    // jumps; noHistory true stops the page being left from being pushed again.
                    // Visiting 0, 1, 3 leaves [0, 1]; Back pops 1, leaving [0].
                    if (!pageStack.isEmpty())
                        goTo(pageStack.pop(), true)
                    else
                        exitClosure()
                }
            } else {
                if (!pageStack.isEmpty())
                    goTo(pageStack.pop(), true)
                else
                    exitClosure()
            }
        }
    }

    /**
     * True means an allowed back() would call exitClosure.
     */
    val isStackEmpty: Boolean
        get() = pageStack.isEmpty()


    /**
     * With the history cleared, the next back() from the current page exits.
     */
    fun reset() {
        pageStack.clear()
        backButton.setText(R.string.wizardExit)
    }

    /**
     * Java callers also get goTo(int) with noHistory false.
     */
    @JvmOverloads
    fun goTo(page: Int, noHistory: Boolean = false) {
        if (Log2.DEBUG) LogUtils.debug(this, "going to page $page, noHistory: $noHistory", null)
        // A call made during a slide is ignored completely, labels included.
        if (titlePresenter.isAnimating() || contentPresenter.isAnimating()) {
            return
        } else if (1 <= page && steps.size - 2 >= page) {
            backButton.setText(R.string.wizardBack)
            nextButton.setText(R.string.wizardNext)
        } else if (page == 0) {
            backButton.setText(R.string.wizardExit)
            nextButton.setText(R.string.wizardNext)
        } else if (page == steps.size - 1) {
            backButton.setText(R.string.wizardBack)
            nextButton.setText(R.string.wizardFinish)
        } else if (page < 0) {
            exitClosure()
            return
        } else if (page >= steps.size) {
            finishClosure()
            return
        } else if (page == pos) {
            return
        }

        val s = steps[page]
        if (!s.canEnter(s)) {
            // A refused step is skipped by moving pos one place toward the target and rerunning
            // back() or next(). The next move then uses the checks, jumpTo and noHistory of
            // steps[pos], and passes the same enabled and animation guards.
            if (page < pos) {
                --pos
                back()
            } else {
                ++pos
                next()
            }
        } else {

            // add page to history stack
            if (pos >= 0 && !noHistory) {
                // The page being left is pushed, not the target, so back() can return to it.
                pageStack.push(pos)
                if (Log2.DEBUG) LogUtils.debug(this, "Writing page $pos to stack", null)
            }

            // Every page starts with progress cleared and both buttons enabled and visible. A step
            // that wants otherwise must set them in onShow, which runs after this.
            progressBar.setIndeterminate(false)
            progressBar.setProgress(0)
            backButton.setEnabled(true)
            nextButton.setEnabled(true)
            backButton.setVisibility(View.VISIBLE)
            nextButton.setVisibility(View.VISIBLE)

            // Captured before pos changes so the callback below can hide the page being left; it
            // is null on the first page.
            val old = if (pos >= 0) steps[pos] else null
            val step = s
            // Must come before customViewFactory, because the factory from customViewRes reads
            // wizard.layoutInflater.
            s.wizard = this
            // Views are built and onCreate runs only on the first visit; later visits reuse the
            // views and rerun only onShow.
            if (!s.viewsCreated) {
                // The presenter is passed as parent for layout params only; present places the
                // view.
                s.titleView = layoutInflater.inflate(R.layout.wizard_title, titlePresenter as ViewGroup, false) as ViewGroup
                s.contentView = layoutInflater.inflate(R.layout.wizard_content, contentPresenter as ViewGroup, false) as ViewGroup
                val view = s.customViewFactory(s)
                if (view != null) s.customView.addView(view)

                s.onCreate(step)
                s.viewsCreated = true
            }

            titlePresenter.prepare()
            contentPresenter.prepare()

            // Runs on every visit, so hideTextView called in onCreate is undone here, while called
            // in onShow it holds.
            s.textView.setVisibility(View.VISIBLE)
            s.onShow(step)
            titlePresenter.present(s.titleView, { }, page > pos, ApiRange.of(ApiRange.LOW, ApiRange.HIGH).matches())
            // The callback runs the new step's onNext and then the old step's onHide.
            contentPresenter.present(s.contentView, {
                step.onNext(step)
                if (old != null) old.onHide(old)
            }, page < pos)
            // Updated only after both present calls, so page > pos and page < pos above compare
            // against the previous page.
            pos = page

        }

    }

    /**
     * One wizard page. Wizard.goTo fills in wizard and the views on its first show, so the lazy
     * view properties may only be read after that.
     */
    class Builder {
        var wizard: Wizard by Delegates.notNull()
        var titleView: ViewGroup by Delegates.notNull()
        var contentView: ViewGroup by Delegates.notNull()
        /**
         * Reading this before contentView is set throws IllegalStateException.
         */
        val textView by lazy(NONE) { contentView.findViewById<TextSwitcher>(R.id.wizardPageText)!! }
        val customView by lazy(NONE) { contentView.findViewById<ViewGroup>(R.id.wizardPageCustomView)!! }
        val titleTextView by lazy(NONE) { titleView.findViewById<TextSwitcher>(R.id.wizardPageTitle)!! }
        val helpTextView by lazy(NONE) { titleView.findViewById<TextView>(R.id.wizardHelpButton)!! }

        // State
        var viewsCreated = false
        /**
         * When true, leaving this page with next() or this step's goTo does not push it, so Back
         * skips over it.
         */
        var noHistory = false
            private set

        // Callbacks

        var canEnter: Builder.() -> Boolean = { true }
            private set

        var onCreate: Builder.() -> Unit = {}
            private set

        var onNext: Builder.() -> Unit = {}
            private set

        var onShow: Builder.() -> Unit = {}
            private set

        var onHide: Builder.() -> Unit = {}
            private set

        var canGoBack: Builder.() -> Boolean = { true }
            private set

        var canGoNext: Builder.() -> Boolean = { true }
            private set

        var customViewFactory: Builder.() -> View? = { null }
            private set

        /**
         * Where next() goes from this page when it is 0 or more; -1 means the following page.
         */
        var jumpTo = -1

        fun doOnCreate(closure: Builder.() -> Unit) {
            onCreate = closure
        }

        // Inflates the given layout as the page's custom view
        fun customViewRes(layoutRes: Int) {
            // wizard and customView are read only when goTo calls the factory, after both are set,
            // so this may be called during addStep.
            customViewFactory = { wizard.layoutInflater.inflate(layoutRes, customView, false) }
        }

        /**
         * Returns the closure so the caller can keep it.
         */
        fun doOnNext(closure: Builder.() -> Unit): Builder.() -> Unit {
            onNext = closure
            return closure
        }

        fun hideTextView() {
            textView.setVisibility(View.GONE)
        }

        /**
         * Calls onNext with this step as receiver, as goTo's callback does.
         */
        fun runOnNext() {
            onNext()
        }

        fun doOnShow(closure: Builder.() -> Unit) {
            onShow = closure
        }

        fun doOnHide(closure: Builder.() -> Unit) {
            onHide = closure
        }

        fun goBackIf(closure: Builder.() -> Boolean) {
            canGoBack = closure
        }

        fun goNextIf(closure: Builder.() -> Boolean) {
            canGoNext = closure
        }

        fun noHistory(noHistory: Boolean = true) {
            this.noHistory = noHistory
        }

        /**
         * Chains jumpTo: path(0, 3, 5) sets steps[0].jumpTo = 3 and steps[3].jumpTo = 5. One page
         * sets nothing, and no pages throws on pages[0]. It reads wizard, so it needs a shown
         * step.
         */
        fun path(vararg pages: Int) {
            var node = wizard.steps[pages[0]]
            for (i in 1..pages.size - 1) {
                node.jumpTo = pages[i]
                node = wizard.steps[pages[i]]
            }
        }


        fun setTitle(text: CharSequence) {
            // Same pattern in every setter below: run at once on the UI thread, otherwise posted
            // to it, so the change lands later.
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                titleTextView.show(text)
            } else AppContext.runOnUiThread(Runnable { titleTextView.show(text) })
        }

        fun setHelp(dialogTitleRes : Int, dialogMessageRes: Int) {

            // The help view becomes visible, and a tap on it opens an alert with the given title
            // and message.
            helpTextView.setVisibility(View.VISIBLE)

            helpTextView.setOnClickListener { _ ->

                UiGuard.beforeDialog()

                val b = Alert.Builder()
                b.setCancelable(true)
                b.setTitle(dialogTitleRes)
                b.setMessage(dialogMessageRes)
                b.setButton(R.string.close)

                val dlg = b.create()
                // Cancelable with the back key and also closed by a tap outside.
                dlg.setCanceledOnTouchOutside(true)
                dlg.show()
            };
        }

        fun setTitleRes(textRes: Int) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                titleTextView.show(wizard.context.getString(textRes))
            } else AppContext.runOnUiThread(Runnable { titleTextView.show(wizard.context.getString(textRes)) })
        }

        /**
         * Changes only the page text switcher, not the title.
         */
        fun setAnimations(inAnim: Int, outAnim: Int) {
            textView.setInAnimation(wizard.context, inAnim)
            textView.setOutAnimation(wizard.context, outAnim)
        }

        /**
         * By default uses this step's noHistory flag; wizard.goTo ignores the call while a slide
         * runs.
         */
        fun goTo(page: Int, noHistory: Boolean = this.noHistory) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.goTo(page, noHistory)
            } else AppContext.runOnUiThread(Runnable { wizard.goTo(page, noHistory) })
        }

        fun setText(text: CharSequence) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                textView.show(text)
            } else AppContext.runOnUiThread(Runnable { textView.show(text) })
        }

        fun setTextRes(textRes: Int) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                textView.show(wizard.context.getString(textRes))
            } else AppContext.runOnUiThread(Runnable { textView.show(wizard.context.getString(textRes)) })
        }

        fun setNextEnabled(b: Boolean) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.nextButton.setEnabled(b)
            } else AppContext.runOnUiThread(Runnable { wizard.nextButton.setEnabled(b) })
        }

        fun setBackEnabled(b: Boolean) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.backButton.setEnabled(b)
            } else AppContext.runOnUiThread(Runnable { wizard.backButton.setEnabled(b) })
        }

        fun setNextTextRes(textRes: Int) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.nextButton.setText(wizard.context.getString(textRes))
            } else AppContext.runOnUiThread(Runnable { wizard.nextButton.setText(wizard.context.getString(textRes)) })
        }

        fun setBackTextRes(textRes: Int) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.backButton.setText(wizard.context.getString(textRes))
            } else AppContext.runOnUiThread(Runnable { wizard.backButton.setText(wizard.context.getString(textRes)) })
        }

        /**
         * INVISIBLE keeps the button's space, so the layout does not shift.
         */
        fun setNextVisible(b: Boolean) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.nextButton.setVisibility(if (b) View.VISIBLE else View.INVISIBLE)
            } else AppContext.runOnUiThread(Runnable { wizard.nextButton.setVisibility(if (b) View.VISIBLE else View.INVISIBLE) })
        }

        fun setBackVisible(b: Boolean) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.backButton.setVisibility(if (b) View.VISIBLE else View.INVISIBLE)
            } else AppContext.runOnUiThread(Runnable { wizard.backButton.setVisibility(if (b) View.VISIBLE else View.INVISIBLE) })
        }

        fun setProgressIndeterminate(indeterminate: Boolean = true) {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.progressBar.setIndeterminate(indeterminate)
            } else AppContext.runOnUiThread(Runnable { wizard.progressBar.setIndeterminate(indeterminate) })
        }

        fun resetWizard() {
            UiGuard.check()
            if (Thread.currentThread() === AppContext.uiThread()) {
                wizard.reset()
            } else AppContext.runOnUiThread(Runnable { wizard.reset() })
        }
    }
}
