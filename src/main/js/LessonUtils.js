// Opens the links of a lesson's site file page in a fancybox frame over the lesson.
var LessonUtils = {
	init: function () {
		$('a[href]').fancybox({
			type: 'iframe',
			width: '90%',
			height: '90%'
		});
	}
};
