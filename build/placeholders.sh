#!/bin/sh
# Writes a short word for what it does into each placeholder that is the only content of a button,
# keeping the file's size, shape and fill colour (its most frequent visible colour).
# Needs ImageMagick 6 (apt-get install imagemagick). Run once, from anywhere (a second run redraws
# the same words). Modes, by how the app draws the image:
#   plate  drawn as it is (Image): the word in white or near-black, whichever reads on the fill,
#          on a patch of the fill;
#   cut    tinted (Icon, or a tint filter), so only the alpha shows: the word cut out of the shape;
#   over   tinted, on a thin shape: the word in the fill colour, the shape cleared around it.
set -e
cd "$(dirname "$0")/../src/main/res"
font=/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf
while read -r f mode word; do
  w=$(convert "$f" -format %w info:)
  h=$(convert "$f" -format %h info:)
  fill=$(convert "$f" -format %c histogram:info:- | sort -rn | awk '$3 !~ /00$/ { print $3; exit }')
  ink=white
  [ "$(convert xc:"$fill" -format '%[fx:luminance<0.6]' info:)" = 1 ] || ink='#1A1A1A'
  # t: the word, white on transparent, centred; d: its mask widened by 3 px per 48 px of width.
  set -- -background none -fill white -font "$font" -size $((w * 86 / 100))x$((h * 40 / 100)) \
    -gravity center label:"$word" -extent "${w}x$h" -write mpr:t +delete \
    mpr:t -alpha extract -morphology Dilate "Disk:$((w / 16))" -write mpr:d +delete "$f"
  patch="-size ${w}x$h xc:$fill mpr:d -compose Src -composite"
  case $mode in
    plate) convert "$@" $patch \( mpr:t -fill "$ink" -colorize 100 \) -compose Over -composite "$f" ;;
    cut) convert "$@" $patch mpr:t -compose DstOut -composite "$f" ;;
    over) convert "$@" \( mpr:d -alpha copy \) -compose DstOut -composite \( mpr:t -fill "$fill" -colorize 100 \) \
      -compose Over -composite "$f" ;;
  esac
done <<EOF
mipmap-xxhdpi/video_tab_jy.png over Listen
mipmap-xxhdpi/video_tab_jy_pressed.png over Listen
mipmap-xxhdpi/video_tab_yy.png over Talk
mipmap-xxhdpi/video_tab_yy_pressed.png over Talk
mipmap-xxhdpi/video_tab_camera.png cut Snap
mipmap-xxhdpi/video_tab_video.png cut Rec
mipmap-xxhdpi/video_tab_video_pressed.png cut Rec
mipmap-xxhdpi/video_tab_zuoyou.png over Flip H
mipmap-xxhdpi/video_tab_shangxia.png over Flip V
mipmap-xxhdpi/video_icon_brightness.png plate Bright
mipmap-xxhdpi/video_icon_brightness_pressed.png plate Bright
mipmap-xxhdpi/video_icon_compared.png plate Sat
mipmap-xxhdpi/video_icon_compared_pressed.png plate Sat
mipmap-xxhdpi/video_icon_led.png plate LED
mipmap-xxhdpi/video_icon_led_pressed.png plate LED
mipmap-xxhdpi/video_icon_light.png plate Light
mipmap-xxhdpi/video_icon_light_pressed.png plate Light
mipmap-xxhdpi/video_fullscreen.png plate Full
mipmap-xxhdpi/playback_play.png plate Play
mipmap-xxhdpi/playback_pause.png plate Pause
mipmap-xxhdpi/icon_yun2.png cut Cloud
mipmap-xxhdpi/settings_icon.png cut Set
mipmap-xxhdpi/devlist_setting_time.png over Time
mipmap-xxhdpi/devlist_setting_time_s.png cut Time
mipmap-xxhdpi/ic_photo_list_view.png cut View
mipmap-xxhdpi/icon_video_has_done.png cut DL
mipmap-xxhdpi/image_nav_filter.png over Device
drawable-nodpi/ic_fullscreen.png plate Full
drawable-nodpi/ic_fullscreen_exit.png plate Exit
drawable-nodpi/ic_play_overlay.png plate Play
drawable-nodpi/ic_toolbar_date.png over Date
drawable-nodpi/ic_toolbar_list.png over List
drawable-nodpi/ic_toolbar_more.png over More
drawable-nodpi/ic_toolbar_multi_device.png cut Multi
drawable-nodpi/ic_main_add.png over Add
drawable-nodpi/ic_main_more.png over More
drawable-nodpi/ic_multi_preview_add.png over Add
drawable-nodpi/ic_multi_preview_volume_on.png over Sound
drawable-nodpi/ic_multi_preview_volume_off.png over Sound
drawable-nodpi/ic_left.png over Back
drawable-nodpi/ic_chevron_left.png over Back
drawable-nodpi/ic_close.png over Cancel
drawable-nodpi/ic_cloudsd_download.png over DL
drawable-nodpi/ic_refresh_wifi.png over Scan
drawable-nodpi/ic_visibility.png cut Show
drawable-nodpi/ic_visibility_off.png over Hide
EOF
