/*
 * Measures the children of a constraint container through a Measurer supplied by that container,
 * then runs repeated layout passes until the measured sizes stop changing. solverMeasure is the
 * entry point. It first tries a direct path through the container's J1, K1 and L1 calls when the
 * optimization level and the measure modes allow it, and skips all measuring only when that path
 * succeeds with both modes EXACTLY. Otherwise it measures children with measureChildren, collects
 * the MATCH_CONSTRAINT children with updateHierarchy, runs a first layout through
 * solveLinearSystem, and then re-measures the collected children in up to two rounds, laying out
 * again after each round that changed something. Every child measurement goes through one shared
 * Measure object owned by this instance.
 */
package o;

import android.view.View.MeasureSpec;

import java.util.ArrayList;

/**
 * 测量约束容器中的子组件
 */
public class BasicMeasure {

    /**
     * Carries one measuring request and its answer. measure() fills the behaviour, dimension and
     * strategy fields; the Measurer fills the measured fields and may set measuredNeedsSolverPass.
     */
    public static class Measure {
        //测量策略
        public static int SELF_DIMENSIONS;
        public static int TRY_GIVEN_DIMENSIONS;
        public static int USE_GIVEN_DIMENSIONS;

        //基线
        public int measuredBaseline;
        //测量后的高
        public int measuredHeight;
        //是否需要再次布局
        public boolean measuredNeedsSolverPass;
        //当前测量策略
        public int measureStrategy;
        //测量后的宽
        public int measuredWidth;
        //当前高
        public int verticalDimension;
        //当前宽
        public int horizontalDimension;
        //测量结果标志
        public boolean measuredHasBaseline;

        //水平尺寸行为
        public n.e_2.b_2 horizontalBehavior;
        //垂直尺寸行为
        public n.e_2.b_2 verticalBehavior;

        static {
            // Strategies sent as measureStrategy: SELF_DIMENSIONS for the initial measure,
            // TRY_GIVEN_DIMENSIONS for the first re-measure round, USE_GIVEN_DIMENSIONS for the
            // second. They are not final, so reassigning one changes what every pass sends.
            SELF_DIMENSIONS = 0;
            TRY_GIVEN_DIMENSIONS = 1;
            USE_GIVEN_DIMENSIONS = 2;
        }
    }

    /**
     * An implementation is taken from the container's M1() at the start of measureChildren() and
     * of solverMeasure(); it is not stored here.
     */
    public interface Measurer {
        //测量单个子组件
        void measure(n.e_2 widget, Measure measure);

        //一轮测量结束
        void didMeasures();
    }

    /**
     * Target of the b2 and w1 calls in solveLinearSystem(), while the size there is applied to the
     * layout argument. The two coincide only when solverMeasure() is given this same container.
     */
    private n.f_2 constraintWidgetContainer;
    /**
     * Refilled by updateHierarchy() on each measure. solverMeasure() reads it only after calling
     * updateHierarchy().
     */
    private final ArrayList<n.e_2> variableDimensionsWidgets = new ArrayList<n.e_2>();
    /**
     * One instance is reused for every child and every pass, so its values are only valid until
     * the next measure() call, and a Measurer should copy anything it needs later.
     */
    private Measure measure;

    public BasicMeasure(n.f_2 layout) {
        measure = new Measure();
        constraintWidgetContainer = layout;
    }

    //请求测量子组件
    private boolean measure(Measurer me, n.e_2 child, int strategy) {
        // Inputs are refreshed from the child on every call because the shared object still holds
        // the previous child's data. measuredNeedsSolverPass is cleared so that a stale true
        // cannot carry into this result.
        measure.horizontalBehavior = child.C();
        measure.verticalBehavior = child.V();
        measure.horizontalDimension = child.Y();
        measure.verticalDimension = child.z();
        measure.measuredNeedsSolverPass = false;
        measure.measureStrategy = strategy;

        n.e_2.b_2 horizontal = measure.horizontalBehavior;
        n.e_2.b_2 matchConstraint = n.e_2.b_2.MATCH_CONSTRAINT;
        int horizontalMatch = (horizontal == matchConstraint) ? 1 : 0;
        int verticalMatch = (measure.verticalBehavior == matchConstraint) ? 1 : 0;

        // A MATCH_CONSTRAINT axis is reported to the Measurer as FIXED when the child's f0 is
        // positive and y for that axis is 4. Example: horizontal MATCH_CONSTRAINT, f0 of 1.5 and
        // y[0] of 4 give a horizontalBehavior of FIXED, while verticalBehavior stays as read.
        int matchConstraint1 = ((horizontalMatch != 0) && (child.f0 > 0.0F)) ? 1 : 0;
        int matchConstraint2 = ((verticalMatch != 0) && (child.f0 > 0.0F)) ? 1 : 0;

        if ((matchConstraint1 != 0) && (child.y[0] == 4)) {
            measure.horizontalBehavior = n.e_2.b_2.FIXED;
        }

        if ((matchConstraint2 != 0) && (child.y[1] == 4)) {
            measure.verticalBehavior = n.e_2.b_2.FIXED;
        }

        // Results are read back from measure right after this call, so the measurer must fill
        // measuredWidth, measuredHeight, measuredHasBaseline and measuredBaseline before returning.
        me.measure(child, measure);

        //这里set size和baseline
        child.o1(this.measure.measuredWidth);
        child.P0(measure.measuredHeight);
        child.O0(measure.measuredHasBaseline);
        child.E0(measure.measuredBaseline);

        // Only the strategy is reset. The other fields keep this child's values until the next
        // call.
        measure.measureStrategy = Measure.SELF_DIMENSIONS;
        return measure.measuredNeedsSolverPass;
    }

    //测量需要重新测量的子组件，一般是match_constraint
    private void measureChildren(n.f_2 layout) {
        // Walks the container's V0 list in order. The return value of measure() is ignored in this
        // sweep, unlike in the later rounds of solverMeasure().
        int childCount = layout.V0.size();
        boolean onAnchorMeasure = layout.X1(64);
        Measurer measurer = layout.M1();
        for (int i = 0; i < childCount; i++) {
            n.e_2 child = layout.V0.get(i);
            // h_2 and a_2 children, and children whose n0() is true, are never measured in this
            // sweep.
            if ((child instanceof n.h_2) || (child instanceof n.a_2) || (child.n0())) {
                continue;
            }
            //两个方向都已确定的子组件跳过
            if (onAnchorMeasure && child.e != null && child.f != null
                    && child.e.e.j && child.f.e.j) {
                continue;
            }

            n.e_2.b_2 horizontalBehavior = child.w(0);
            n.e_2.b_2 verticalBehavior = child.w(1);

            // By default a child is skipped only when both axes are MATCH_CONSTRAINT and neither
            // w nor x equals 1. The flag-1 block below can add cases but never removes one.
            boolean skipChild = horizontalBehavior == n.e_2.b_2.MATCH_CONSTRAINT
                    && child.w != 1
                    && verticalBehavior == n.e_2.b_2.MATCH_CONSTRAINT
                    && child.x != 1
                    ? true
                    : false;

            // The extra skip rules apply only when X1(1) is true and the child is not an m_2.
            // Example: horizontal MATCH_CONSTRAINT with w of 0, vertical WRAP_CONTENT and k0()
            // false is skipped. With X1(1) false the same child is measured, since the default
            // rule needs both axes to be MATCH_CONSTRAINT.
            if (!skipChild
                    && layout.X1(1)
                    && !(child instanceof n.m_2)) {

                if (horizontalBehavior == n.e_2.b_2.MATCH_CONSTRAINT
                        && child.w == 0
                        && verticalBehavior != n.e_2.b_2.MATCH_CONSTRAINT
                        && !child.k0()) {
                    skipChild = true;
                }

                if (verticalBehavior == n.e_2.b_2.MATCH_CONSTRAINT
                        && child.x == 0
                        && horizontalBehavior != n.e_2.b_2.MATCH_CONSTRAINT
                        && !child.k0()) {
                    skipChild = true;
                }

                // With a positive f0, any MATCH_CONSTRAINT axis is enough to skip the child,
                // whatever w and x are.
                if ((horizontalBehavior == n.e_2.b_2.MATCH_CONSTRAINT
                        || verticalBehavior == n.e_2.b_2.MATCH_CONSTRAINT)
                        && child.f0 > 0.0F) {
                    skipChild = true;
                }
            }

            // Every child skipped by the rules above has at least one MATCH_CONSTRAINT axis, so
            // updateHierarchy() collects it for the later rounds.
            if (!skipChild) {
                measure(measurer, child, Measure.SELF_DIMENSIONS);
            }
        }
        // Called once per call of measureChildren(), even when no child was measured.
        measurer.didMeasures();
    }

    //按给定宽高重新布局一遍
    private void solveLinearSystem(n.f_2 layout, String str, int passIndex, int widthManner, int heightManner) {
        // The values of K() and J() are captured first and passed back to e1 and d1 after o1 and
        // P0, with zero passed to them while the new size is applied.
        int paddingWidth = layout.K();
        int paddingHeight = layout.J();

        layout.e1(0);
        layout.d1(0);

        layout.o1(widthManner);
        layout.P0(heightManner);

        layout.e1(paddingWidth);
        layout.d1(paddingHeight);
        // passIndex is 0 for the first pass, and 1 or 2 for the passes after the re-measure
        // rounds.
        constraintWidgetContainer.b2(passIndex);
        constraintWidgetContainer.w1();
    }

    //开始测量
    public long solverMeasure(n.f_2 layout, int optimizationLevel, int paddingX,
                  int paddingY, int widthMode, int widthSize, int heightMode, int heightSize,
                  int lastMeasureWidth, int lastMeasureHeight) {
        Measurer measurer = layout.M1();
        int childCount = layout.V0.size();
        // The size on entry. Every solveLinearSystem() call below uses it, so resizes made by o1
        // and P0 on the direct path do not change the size given to later passes.
        int widgetsWidth = layout.Y();
        int widgetsHeight = layout.z();

        // enableOptimize starts at 1 when n.k_2.b returns true for 128 or for 64. enableTarget
        // keeps the result for 128, which is used in the mode check and passed to J1, K1 and L1.
        boolean enableTarget = n.k_2.b(optimizationLevel, 128);

        int enableOptimize = 0;
        if (enableTarget
                || n.k_2.b(optimizationLevel, 64)) {
            enableOptimize = 1;
        }

        //检查子组件是否允许直接优化
        if (enableOptimize != 0) {
            // A single child that is an m_2, or whose k0() or m0() is true, turns the direct path
            // off for the whole container.
            for (int i = 0; i < childCount; i++) {
                n.e_2 child = layout.V0.get(i);

                n.e_2.b_2 horizontalBehavior = child.C();
                n.e_2.b_2 verticalBehavior = child.V();

                boolean matchConstraint = horizontalBehavior == n.e_2.b_2.MATCH_CONSTRAINT;
                boolean matchConstraint2 = verticalBehavior == n.e_2.b_2.MATCH_CONSTRAINT;

                boolean matchConstraintAndRatio = (matchConstraint)
                        && (matchConstraint2)
                        && (child.x() > 0.0F);

                if ((child.k0() && matchConstraintAndRatio)
                        || (child.m0() && matchConstraintAndRatio)
                        || (child instanceof n.m_2)
                        || (child.k0())
                        || (child.m0())) {
                    enableOptimize = 0;
                    break;
                }
            }
        }

        if (enableOptimize != 0) {
            boolean flag = j.d_2.r;
        }

        // The direct path stays on only when both modes are EXACTLY or enableTarget is true; &= 1
        // leaves a 1 unchanged. Example: widthMode EXACTLY, heightMode AT_MOST and enableTarget
        // false give 0.
        if ((widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) || enableTarget) {
            enableOptimize &= 1;
        } else {
            enableOptimize = 0;
        }


        int directWidth = 0;
        boolean optimizeSuccess = false;
        //执行优化
        if (enableOptimize != 0) {
            // Each target size is capped by the container's I() or H() value. The size is changed
            // and Q1() is called only for an EXACTLY axis whose current size differs from that
            // cap.
            int maxWidth = Math.min(layout.I(), widthSize);
            int maxHeight = Math.min(layout.H(), heightSize);

            if (widthMode == MeasureSpec.EXACTLY && layout.Y() != maxWidth) {
                layout.o1(maxWidth);
                layout.Q1();
            }

            if (heightMode == MeasureSpec.EXACTLY && layout.z() != maxHeight) {
                layout.P0(maxHeight);
                layout.Q1();
            }

            // directWidth counts the EXACTLY axes. It is 2 only in this branch; in the else branch
            // at most one axis is EXACTLY, and each L1 result is combined with &, so a single
            // false makes optimizeSuccess false.
            if (widthMode == MeasureSpec.EXACTLY
                    && heightMode == MeasureSpec.EXACTLY) {//精确模式
                optimizeSuccess = layout.J1(enableTarget);
                directWidth = 2;
            } else {
                optimizeSuccess = layout.K1(enableTarget);
                if (widthMode == MeasureSpec.EXACTLY) {
                    optimizeSuccess = layout.L1(enableTarget, 0) & optimizeSuccess;
                    directWidth = 1;
                } else {
                    directWidth = 0;
                }
                if (heightMode == MeasureSpec.EXACTLY) {
                    optimizeSuccess = layout.L1(enableTarget, 1) & optimizeSuccess;
                    directWidth++;
                }
            }

            if (optimizeSuccess) {
                layout.t1(widthMode == MeasureSpec.EXACTLY, heightMode == MeasureSpec.EXACTLY);
            }

        }

        // The measuring path runs when the direct path was off or failed, and also after a success
        // unless both axes were EXACTLY. Example: width EXACTLY, height AT_MOST, enableTarget true
        // and every call returning true give directWidth 1, so the children are still measured.
        if ((!optimizeSuccess) || (directWidth != 2)) {
            // The value from N1() is handed back through a2() once all passes are done.
            int optimizationState = layout.N1();
            if (childCount > 0) {
                measureChildren(layout);
            }
            updateHierarchy(layout);

            int secondChildrenCount = variableDimensionsWidgets.size();
            //第一遍布局
            if (childCount > 0) {
                // With no children the collected list is also empty, so neither this pass nor any
                // later pass runs.
                solveLinearSystem(layout, "First pass", 0, widgetsWidth, widgetsHeight);
            }

            if (secondChildrenCount > 0) {
                boolean isWrapContentHorizontal = false;
                if (layout.C() == n.e_2.b_2.WRAP_CONTENT) {
                    isWrapContentHorizontal = true;
                }

                boolean isWrapContentVertical = false;
                if (layout.V() == n.e_2.b_2.WRAP_CONTENT) {
                    isWrapContentVertical = true;
                }

                // maxX and maxY start at the larger of the layout's size and the container's K()
                // and J() values. They only grow, and only on a wrap-content axis when a resized
                // child's O() or t() goes past them.
                int maxX = Math.max(layout.Y(), constraintWidgetContainer.K());
                int maxY = Math.max(layout.z(), constraintWidgetContainer.J());

                boolean needPass = false;

                // m_2 children are measured first, once, with strategy TRY_GIVEN_DIMENSIONS. The
                // rounds below skip them.
                for (int i = 0; i < secondChildrenCount; i++) {
                    n.e_2 widget = variableDimensionsWidgets.get(i);
                    if (!(widget instanceof n.m_2)) {//这一轮只处理 n.m_2 类型的组件
                        continue;
                    }
                    // Sizes are read before and after measure() to detect a change. A change, or a
                    // true J1() from the m_2, sets needPass.
                    int widgetWidth = widget.Y();
                    int widgetHeight = widget.z();
                    needPass |= measure(measurer, widget, Measure.TRY_GIVEN_DIMENSIONS);
                    int finalWidth = widget.Y();
                    int finalHeight = widget.z();
                    if (finalWidth != widgetWidth) {
                        widget.o1(finalWidth);
                        if ((isWrapContentHorizontal)
                                && (widget.O() > maxX)) {
                            maxX = Math.max(maxX, widget.O() + widget.q(n.d_2.b_2.RIGHT).f());
                        }
                        needPass = true;
                    }

                    if (finalHeight != widgetHeight) {
                        widget.P0(finalHeight);
                        if ((isWrapContentVertical)
                                && (widget.t() > maxY)) {
                            maxY = Math.max(maxY, widget.t() + widget.q(n.d_2.b_2.BOTTOM).f());
                        }
                        needPass = true;
                    }

                    if (((n.m_2) widget).J1()) {
                        needPass = true;
                    }
                }

                // At most two re-measure rounds: k 0 uses strategy TRY_GIVEN_DIMENSIONS and k 1 uses
                // strategy USE_GIVEN_DIMENSIONS. Each round that changed something is followed by a
                // layout with pass index 1 or 2. A needPass set by the m_2 loop above also forces
                // the first of these layouts.
                for (int k = 0; k < 2; k++) {
                    for (int i = 0; i < secondChildrenCount; i++) {
                        n.e_2 child = variableDimensionsWidgets.get(i);

                        // These rounds skip i_2 children that are not m_2, h_2 children, children
                        // whose X() is 8, children with both e.e.j and f.e.j true while
                        // enableOptimize is still 1, and m_2 children, which the loop above
                        // already measured.
                        boolean onePass = (child instanceof n.i_2) && !(child instanceof n.m_2);
                        if (onePass) {
                            continue;
                        }

                        onePass = (child instanceof n.h_2);
                        if (onePass) {
                            continue;
                        }

                        onePass = (child.X() == 8);
                        if (onePass) {
                            continue;
                        }

                        // enableOptimize can still be 1 here when the direct path was tried but
                        // failed, or did not cover both axes.
                        onePass = (enableOptimize != 0)
                                && (child.e.e.j)
                                && (child.f.e.j);
                        if (onePass) {
                            continue;
                        }

                        onePass = (child instanceof n.m_2);
                        if (onePass) {
                            continue;
                        }

                        int widgetWidth = child.Y();
                        int widgetHeight = child.z();

                        // r() is sampled before measuring. For a child whose b0() is true, a
                        // different r() afterwards also asks for another layout, even when the
                        // size is unchanged.
                        int widgetStamp = child.r();

                        int widgetstrategy = Measure.TRY_GIVEN_DIMENSIONS;
                        if (k == 1) {
                            widgetstrategy = Measure.USE_GIVEN_DIMENSIONS;
                        }

                        // |= keeps a true from earlier children in the same round.
                        needPass |= measure(measurer, child, widgetstrategy);
                        int finalWidth = child.Y();
                        int finalHeight = child.z();

                        if (finalWidth != widgetWidth) {
                            child.o1(finalWidth);
                            if ((isWrapContentHorizontal)
                                    && (child.O() > maxX)) {
                                maxX = Math.max(maxX, child.O() + child.q(n.d_2.b_2.RIGHT).f());
                            }
                            needPass = true;
                        }
                        if (finalHeight != widgetHeight) {
                            child.P0(finalHeight);
                            if ((isWrapContentVertical)
                                    && (child.t() > maxY)) {
                                maxY = Math.max(maxY, child.t() + child.q(n.d_2.b_2.BOTTOM).f());
                            }
                            needPass = true;
                        }

                        if ((child.b0()) && (widgetStamp != child.r())) {
                            needPass = true;
                        }
                    }


                    // A round with no change ends the loop, so the USE_GIVEN_DIMENSIONS round
                    // never runs after a first round that changed nothing.
                    if (!needPass) {
                        break;
                    }

                    solveLinearSystem(layout, "intermediate pass", k + 1, widgetsWidth, widgetsHeight);

                    // Reset so that the next round reports only its own changes.
                    needPass = false;
                }
            }

            layout.a2(optimizationState);
        }
        // Always 0; the results are left in the children and the container, not returned.
        return 0L;
    }


    //把所有match_constraint的子组件查找出来
    public void updateHierarchy(n.f_2 layout) {
        // Cleared first, so the list holds only the current children that have MATCH_CONSTRAINT on
        // either axis, in V0 order.
        variableDimensionsWidgets.clear();
        int childCount = layout.V0.size();
        for (int i = 0; i < childCount; i++) {
            n.e_2 child = layout.V0.get(i);
            n.e_2.b_2 behaviourX = child.C();
            if ((behaviourX == n.e_2.b_2.MATCH_CONSTRAINT)
                    ||
                    (child.V() == n.e_2.b_2.MATCH_CONSTRAINT)) {
                variableDimensionsWidgets.add(child);
            }
        }
        // Q1() is called on every update, even when no child was collected.
        layout.Q1();
    }

}
