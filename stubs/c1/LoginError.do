<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>ログインエラー</title></head>
<body><p>ユーザー ID またはパスワードが違います。</p></body></html>
