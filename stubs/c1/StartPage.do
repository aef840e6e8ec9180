<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>C1 ポータル</title></head>
<body><h1>C1 ポータル</h1><p>ログインしました。</p><a href="files/SC001">ファイル</a></body></html>
