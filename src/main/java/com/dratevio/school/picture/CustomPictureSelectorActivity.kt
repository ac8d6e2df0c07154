package com.dratevio.school.picture

import com.luck.picture.lib.PictureSelectorActivity

/**
 * The album screen ImagePicker and MediaPlugin open after setting the global PictureSelectionConfig.
 */
class CustomPictureSelectorActivity : PictureSelectorActivity()
