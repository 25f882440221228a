/*
 * Builds the edit-mode bottom bar: the wrapper composable assembles a select-all toggle, an
 * optional export action and a delete action, then swaps their placeholder text for string
 * resources and passes the list to the generic bar. The generic bar pads its content above the
 * larger of the navigation-bar and system-gesture bottom insets and gives every action an equal
 * share of a 68dp row. Each item draws an icon over at most two lines of text, and dims itself and
 * ignores clicks when its action is not enabled.
 */
package com.pelvivio.look_cam.ui.compose.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 编辑模式底栏共用的业务封装。
 *
 * 这里只负责把标准动作收拢起来：
 * - 全选 / 取消全选
 * - 可选导出
 * - 删除
 *
 * 底层真正的样式与布局仍然交给下面的基础版 [EditBottomActionBar]。
 *
 * @param selectedCount 当前已选数量，用来决定导出/删除是否可用。
 * @param isAllSelected 当前是否已经全选，影响首项文字和图标。
 * @param onSelectAllClick 点击“全选 / 取消全选”时触发。
 * @param onDeleteClick 点击“删除”时触发。
 * @param onExportClick 点击“导出”时触发；不传则不展示导出项。
 * @param exportLabel 导出按钮的展示文字；如果调用方没传，会退回资源文案。
 */
@Composable
fun EditBottomActionBar(
    modifier: Modifier = Modifier,
    selectedCount: Int,
    isAllSelected: Boolean,
    onSelectAllClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onExportClick: (() -> Unit)? = null,
    exportLabel: String? = null
) {
    // The list is rebuilt only when a key changes, and the keys include the identity of each
    // callback, so a caller that passes new lambda instances on every recomposition gets a new
    // list each time.
    val actions = remember(
        onExportClick != null,
        selectedCount,
        isAllSelected,
        onSelectAllClick,
        onDeleteClick,
        onExportClick
    ) {
        // Insertion order is the left-to-right order in the row: with an export callback there are
        // three items, each a third of the width, and without one there are two halves.
        buildList {
            // The Chinese text here is only a placeholder that the mapping below replaces by id;
            // the icon switches between check and uncheck with isAllSelected.
            add(
                EditAction(
                    id = "select_all",
                    iconRes = if (isAllSelected) R.mipmap.check else R.mipmap.uncheck,
                    text = if (isAllSelected) "取消全选" else "全选",
                    onClick = onSelectAllClick
                )
            )
            // Only a non-null onExportClick adds this item; passing exportLabel alone shows
            // nothing.
            if (onExportClick != null) {
                add(
                    EditAction(
                        id = "export",
                        iconRes = R.mipmap.btn_fen_def,
                        text = "导出",
                        enabled = selectedCount > 0,
                        onClick = onExportClick
                    )
                )
            }
            // Enabled only while selectedCount > 0: with 0 selected it is dimmed and not
            // clickable, with 3 selected it responds.
            add(
                EditAction(
                    id = "delete",
                    iconRes = R.mipmap.btn_shan_def,
                    text = "删除",
                    enabled = selectedCount > 0,
                    isDestructive = true,
                    onClick = onDeleteClick
                )
            )
        }
    }

    // The text swap happens here, outside remember, because stringResource must be called during
    // composition and the remember block is not composable. The ids matched below must equal the
    // ids built above, and any other id keeps its own text; export prefers a non-null exportLabel
    // over the resource.
    EditBottomActionBar(
        actions = actions.map {
            // 按动作 id 换成资源文案。
            it.copy(
                text = when (it.id) {
                    "select_all" -> stringResource(
                        if (isAllSelected) R.string.media_unselect_all
                        else R.string.media_select_all
                    )

                    "export" -> exportLabel ?: stringResource(R.string.media_export)
                    "delete" -> stringResource(R.string.cloudsd_action_delete)
                    else -> it.text
                }
            )
        },
        modifier = modifier
    )
}

/**
 * 编辑模式底部动作栏基础版。
 *
 * 这里不夹带“全选/导出/删除”这类业务语义，
 * 只负责：
 * - 各项平分宽度
 * - 固定主背景色
 * - 底部安全区适配
 * - 图标 + 多行文字渲染
 *
 * @param actions 本次需要展示的动作项列表。
 * @param modifier 外部扩展布局所用修饰符。
 * @param containerColor 底栏容器色；默认使用项目统一主色。
 */
@Composable
fun EditBottomActionBar(
    actions: List<EditAction>,
    modifier: Modifier = Modifier,
    containerColor: Color = LookCamComposeColors.themeBlue
) {
    // 底部安全区取导航栏与系统手势区中较大的那个。
    val navBottom = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    // For example, a 24dp navigation inset and a 32dp gesture inset give 32dp of bottom padding.
    val gestureBottom = WindowInsets.systemGestures
        .asPaddingValues()
        .calculateBottomPadding()
    val bottomSafeArea = maxOf(navBottom, gestureBottom)

    // The shadow is drawn with clip = false, so the Surface's content is not clipped to its shape
    // by this modifier.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 8.dp,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.10f),
                spotColor = Color.Black.copy(alpha = 0.15f)
            ),
        color = containerColor
    ) {
        // Padding sits on the inner Column, so the container color still fills the inset area
        // while the buttons stay above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomSafeArea),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 按钮区固定 68dp 高度，各项平分宽度。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every item gets weight(1f); weighted children take up all the remaining width,
                // so SpaceEvenly leaves no extra gaps between them.
                actions.forEach { action ->
                    EditActionItem(
                        action = action,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * The whole column is the touch target, so the icon, the spacing and the label all respond to a
 * tap.
 */
@Composable
private fun EditActionItem(
    action: EditAction,
    modifier: Modifier = Modifier
) {
    // Remembered so the same interaction source, and with it the ripple's press state, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val contentColor = if (action.enabled) Color.White else Color.White.copy(alpha = 0.45f)

    Column(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(
                    bounded = true,
                    color = Color.White
                ),
                enabled = action.enabled,
                onClick = action.onClick
            )
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The visible label doubles as the icon's content description, so accessibility services
        // read the same text that is shown.
        Icon(
            painter = painterResource(action.iconRes),
            contentDescription = action.text,
            modifier = Modifier.size(26.dp),
            tint = contentColor
        )
        Spacer(modifier = Modifier.height(6.dp))
        // With 11sp text and a 13sp line height, a label longer than two lines shows only its
        // first two.
        Text(
            text = action.text,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = contentColor,
            fontSize = 11.sp,
            fontWeight = if (action.enabled) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            softWrap = true,
            maxLines = 2
        )
    }
}
